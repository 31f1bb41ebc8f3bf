package tools

/**
 * Request codes of the image import popup (PopUps.showImportImagePopup). They stay clear of the
 * other codes in use: 0-4 (permissions), 68 (log in / sign up), 69 (UCrop) and 1000.
 */
object RequestCodes {
    const val CAMERA_IMPORT = 101
    const val GALLERY_IMPORT = 102
}
