#Wat is %{PRODUCT_NAME}?
%{PRODUCT_NAME} is een VPN-app: je verkeer gaat via een versleutelde tunnel naar de server die je kiest.
#Hoe maak ik verbinding?
Kies een server op het startscherm en tik op de verbindingsknop.
#Welk protocol moet ik gebruiken?
Houd de standaardinstelling. Lukt de verbinding niet, kies dan een ander protocol in Instellingen.
#Meer hulp nodig?
[Installatie-instructies](%{SITE_URL_INSTRUCTIONS})
