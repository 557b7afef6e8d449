#%{PRODUCT_NAME} là gì?
%{PRODUCT_NAME} là ứng dụng VPN: lưu lượng của bạn đi qua một đường hầm mã hóa đến máy chủ bạn chọn.
#Làm sao để kết nối?
Chọn một máy chủ ở màn hình chính rồi nhấn nút kết nối.
#Nên dùng giao thức nào?
Giữ mặc định. Nếu kết nối thất bại, hãy thử giao thức khác trong Cài đặt.
#Cần thêm trợ giúp?
[Hướng dẫn cài đặt](%{SITE_URL_INSTRUCTIONS})
