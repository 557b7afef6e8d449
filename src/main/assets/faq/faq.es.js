#¿Qué es %{PRODUCT_NAME}?
%{PRODUCT_NAME} es una app de VPN: tu tráfico viaja por un túnel cifrado hasta el servidor que elijas.
#¿Cómo me conecto?
Elige un servidor en la pantalla de inicio y toca el botón de conexión.
#¿Qué protocolo debo usar?
Deja el predeterminado. Si la conexión falla, prueba otro protocolo en Ajustes.
#¿Necesitas más ayuda?
[Instrucciones de configuración](%{SITE_URL_INSTRUCTIONS})
