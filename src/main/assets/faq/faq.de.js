#Was ist %{PRODUCT_NAME}?
%{PRODUCT_NAME} ist eine VPN-App: Ihr Datenverkehr läuft durch einen verschlüsselten Tunnel zum gewählten Server.
#Wie verbinde ich mich?
Wählen Sie auf dem Startbildschirm einen Server und tippen Sie auf die Verbinden-Taste.
#Welches Protokoll soll ich nutzen?
Behalten Sie die Voreinstellung. Klappt die Verbindung nicht, wählen Sie in den Einstellungen ein anderes Protokoll.
#Weitere Hilfe?
[Einrichtungsanleitung](%{SITE_URL_INSTRUCTIONS})
