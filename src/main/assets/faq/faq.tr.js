#%{PRODUCT_NAME} nedir?
%{PRODUCT_NAME} bir VPN uygulamasıdır: trafiğiniz şifreli bir tünelden seçtiğiniz sunucuya gider.
#Nasıl bağlanırım?
Ana ekranda bir sunucu seçin ve bağlan düğmesine dokunun.
#Hangi protokolü kullanmalıyım?
Varsayılanı kullanın. Bağlantı kurulamazsa Ayarlar'dan başka bir protokol deneyin.
#Daha fazla yardım mı lazım?
[Kurulum talimatları](%{SITE_URL_INSTRUCTIONS})
