// Stand-in for the PaddleOCR4Android engine (not served): model settings.
package ocrconfig

class OcrConfig {
    var modelPath = ""
    var clsModelFilename = ""
    var detModelFilename = ""
    var recModelFilename = ""
    var isRunDet = true
    var isRunCls = true
    var isRunRec = true
    var isUseOpencl = false
}
