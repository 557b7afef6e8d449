#O que é o %{PRODUCT_NAME}?
O %{PRODUCT_NAME} é um app de VPN: seu tráfego passa por um túnel criptografado até o servidor escolhido.
#Como me conecto?
Escolha um servidor na tela inicial e toque no botão de conexão.
#Qual protocolo devo usar?
Mantenha o padrão. Se a conexão falhar, tente outro protocolo nas Configurações.
#Precisa de mais ajuda?
[Instruções de configuração](%{SITE_URL_INSTRUCTIONS})
