<%@page contentType="text/html" pageEncoding="UTF-8"%>
<html><body><%= "Hello, profiler" %></body></html>
