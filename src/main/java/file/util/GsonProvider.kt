package file.util

open class GsonProvider
