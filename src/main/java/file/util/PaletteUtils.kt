package file.util

open class PaletteUtils
