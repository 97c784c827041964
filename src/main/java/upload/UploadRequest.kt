package upload

class UploadRequest
