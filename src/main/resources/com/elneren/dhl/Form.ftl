<h1>DHL shipping plug-ins</h1>
