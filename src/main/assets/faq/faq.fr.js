#Qu'est-ce que %{PRODUCT_NAME} ?
%{PRODUCT_NAME} est une application VPN : votre trafic passe par un tunnel chiffré jusqu'au serveur choisi.
#Comment me connecter ?
Choisissez un serveur sur l'écran d'accueil et touchez le bouton de connexion.
#Quel protocole utiliser ?
Gardez celui par défaut. Si la connexion échoue, essayez un autre protocole dans les Paramètres.
#Besoin d'aide ?
[Instructions d'installation](%{SITE_URL_INSTRUCTIONS})
