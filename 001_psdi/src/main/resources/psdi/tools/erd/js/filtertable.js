// Puts a text box above each table of the class "filter": a row shows only while its text holds
// what is typed there.
var filtertable = {
    init: function () {
        var tables = document.getElementsByTagName("table");
        for (var i = 0; i < tables.length; i++) {
            if (tables[i].className == "filter") filtertable.add(tables[i]);
        }
    },
    add: function (table) {
        var box = document.createElement("input");
        box.placeholder = "Filter";
        box.oninput = function () {
            var text = box.value.toUpperCase();
            for (var r = 1; r < table.rows.length; r++) {
                var row = table.rows[r];
                row.style.display = row.textContent.toUpperCase().indexOf(text) < 0 ? "none" : "";
            }
        };
        table.parentNode.insertBefore(box, table);
    }
};
