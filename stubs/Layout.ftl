<#-- Stand-in for the shop's page layout (the shop that loads the plug-ins can't be had here):
     it holds the template named by the model's basePath and content. -->
<!DOCTYPE html>
<html>
<head><title>Shop administration</title></head>
<body>
<#include basePath + "/" + content + ".ftl">
</body>
</html>
