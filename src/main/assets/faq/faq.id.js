#Apa itu %{PRODUCT_NAME}?
%{PRODUCT_NAME} adalah aplikasi VPN: lalu lintas Anda dikirim melalui terowongan terenkripsi ke server yang Anda pilih.
#Bagaimana cara terhubung?
Pilih server di layar Beranda lalu ketuk tombol sambung.
#Protokol mana yang sebaiknya dipakai?
Gunakan bawaan. Jika koneksi gagal, coba protokol lain di Pengaturan.
#Butuh bantuan lagi?
[Petunjuk penyiapan](%{SITE_URL_INSTRUCTIONS})
