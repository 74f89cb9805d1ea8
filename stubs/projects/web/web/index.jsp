<html><body>Hello from a JSP: <%= new java.util.Date() %></body></html>
