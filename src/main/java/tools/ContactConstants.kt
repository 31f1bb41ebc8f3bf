package tools

/**
 * Keys the top-level ContactUs*Request classes send with action=getContactUs. The server's key
 * names are not in the code; these follow the literal keys beside them ("direct_download_link",
 * "google_download_link", "personExcelFileNew").
 */
object ContactConstants {
    const val Email = "email"
    const val Instagram = "instagram"
    const val TelegramDirect = "telegram_direct"
    const val TelegramChannel = "telegram_channel"
    const val TelegramChannelAfghanestan = "telegram_channel_afghanestan"
    const val Website_en = "website_en"
    const val WhatsAppDirect = "whatsapp_direct"
}
