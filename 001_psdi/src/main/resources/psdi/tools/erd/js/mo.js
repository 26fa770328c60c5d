// The functions the object pages of GenERD (erd/objects/<object>/<object>*.html) call: each
// fills the element of its id with a part of obj, the object's data GenERD writes in
// <object>.js.

function moPart(id) {
    var el = document.getElementById(id);
    if (el) el.textContent = "";
    return el;
}

function moAdd(el, tag, text) {
    var e = document.createElement(tag);
    if (text != null) e.textContent = text;
    el.appendChild(e);
    return e;
}

// A heading and a table of one row per item, cells by the given fields (or functions of the item).
function moTable(el, heading, items, heads, fields) {
    items = items || [];
    moAdd(el, "h3", heading + " (" + items.length + ")");
    if (items.length == 0) return;
    var t = moAdd(el, "table");
    t.border = 1;
    t.className = "filter";
    var tr = moAdd(t, "tr");
    for (var i = 0; i < heads.length; i++) moAdd(tr, "th", heads[i]);
    for (var r = 0; r < items.length; r++) {
        tr = moAdd(t, "tr");
        for (var f = 0; f < fields.length; f++) {
            var v = typeof fields[f] == "function" ? fields[f](items[r]) : items[r][fields[f]];
            moAdd(tr, "td", v == null ? "" : String(v));
        }
    }
}

function createMaximoObjectInfo() {
    var el = moPart("MaximoObjectsInfo");
    if (!el) return;
    moAdd(el, "h2", obj.objectName + (obj.description ? ": " + obj.description : ""));
    if (obj.longDescription) moAdd(el, "p", obj.longDescription);
    var kind = obj.isView ? "view" : obj.isInternal ? "internal" : obj.isPersistent ? "table" : "not persistent";
    var t = moAdd(el, "table");
    t.border = 1;
    var rows = [["Kind", kind], ["Class", obj.className], ["Main object", obj.isMainObject ? "yes" : "no"],
        ["Unique id", obj.uniqueId], ["Primary key", (obj.primaryKeyColumns || []).join(", ")]];
    for (var i = 0; i < rows.length; i++) {
        var tr = moAdd(t, "tr");
        moAdd(tr, "th", rows[i][0]);
        moAdd(tr, "td", rows[i][1] == null ? "" : rows[i][1]);
    }
}

function createViewInfo() {
    var el = moPart("ViewInfo");
    if (!el || !obj.viewinfo) return;
    var v = obj.viewinfo;
    moAdd(el, "h3", "View" + (v.autosect ? " (selected automatically)" : ""));
    if (v.viewselect) moAdd(el, "pre", "select " + v.viewselect);
    if (v.viewfrom) moAdd(el, "pre", "from " + v.viewfrom);
    if (v.viewwhere) moAdd(el, "pre", "where " + v.viewwhere);
}

function createLogicalRelationshipInfo() {
    var el = moPart("MaximoLogicalRelationshipsInfo");
    if (!el || !obj.logicalRelationships) return;
    var heads = ["Object", "Keys", "Target", "Target keys", "Cardinality", "Status", "Description", "Long description"];
    var fields = ["objectName", "parentKeys", "targetObject", "targetKeys", "relNum", "status", "description", "longDescription"];
    moTable(el, "Logical relationships of " + obj.objectName, obj.logicalRelationships, heads, fields);
    moTable(el, "Logical relationships to " + obj.objectName, obj.targetLogicalRelationships, heads, fields);
}

function createColumnsInfo() {
    var el = moPart("MaximoObjectsColumnsInfo");
    if (!el) return;
    var heads = ["Attribute", "Title", "Required", "Persistent", "Same as", "Remarks"];
    var fields = ["attributeName", "title",
        function (c) { return c.required ? "yes" : ""; },
        function (c) { return c.persistent ? "yes" : ""; },
        function (c) { return c.sameAsObject ? c.sameAsObject + "." + c.sameAsAttribute : ""; },
        "remarks"];
    if (obj.isView) {
        heads.push("View column", "Table", "Table column");
        fields.push("viewColumnName", "tableName", "tableColumnName");
    }
    moTable(el, "Columns", obj.columns, heads, fields);
}

function createRelationshipsInfo() {
    var el = moPart("MaximoRelationshipsInfo");
    if (!el) return;
    moTable(el, "Relationships of " + obj.objectName, obj.outgoingRelationships,
        ["Name", "Child", "Where clause", "Cardinality", "Remarks"], ["name", "target", "whereClause", "cardinality", "remarks"]);
    moTable(el, "Relationships to " + obj.objectName, obj.incomingRelationships,
        ["Name", "Parent", "Where clause", "Cardinality", "Remarks"], ["name", "source", "whereClause", "cardinality", "remarks"]);
}
