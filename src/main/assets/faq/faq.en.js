#What is %{PRODUCT_NAME}?
%{PRODUCT_NAME} is a VPN app: it sends your traffic through an encrypted tunnel to the server you choose.
#How do I connect?
Choose a server on the Home screen and tap the connect button.
#Which protocol should I use?
Keep the default. If a connection fails, try another protocol in Settings.
#Need more help?
[Setup instructions](%{SITE_URL_INSTRUCTIONS})
