/*
 * Two settings choice lists, each a header key plus id-to-label options stored as Lang pairs;
 * getValue turns a stored id into its label.
 */
package com.calnetia

enum class SettingsDialog(val header: String, val values: Array<Lang>) {
  Language("account.chooseLanguage", arrayOf(
    Lang("en", "English"),
    Lang("ru", "Русский"),
    Lang("nl", "Nederlands"),
    Lang("fr", "Français"),
    Lang("hi", "िन्दी"),
    Lang("id", "Bahasa indonesia"),
    Lang("pt-BR", "Português do brasil"),
    Lang("ar", "العربية"),
    Lang("de", "Deutsch"),
    Lang("ko", "한국어"),
    Lang("es", "Español"),
    Lang("vi", "Tiếng việt"),
    Lang("tr", "Türkçe"),
    Lang("he", "עִבְרִית"),
    Lang("ja", "日本"),
    Lang("zh", "中國人"),
  )),
  /**
   * Protocol reuses Lang, holding protocol ids and labels.
   */
  Protocol("account.changeProtocol", arrayOf(
    Lang("openvpn", "OpenVPN"),
    Lang("openvpn443", "OpenVPN (TLS Crypt)"),
    Lang("ikev2", "IKEv2"),
    Lang("ss2", "Stealth Mode"),
    Lang("wg", "WireGuard"),
    Lang("np", "StealthUP"),
  ));
  /**
   * first() throws NoSuchElementException when no id matches; a null name gives an empty string.
   */
  fun getValue(id: String): String = values.filter { it.id == id }.first().name ?: ""
}
