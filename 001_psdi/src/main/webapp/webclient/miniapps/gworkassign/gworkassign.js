/*
 * Stands in for the grid renderer of the work assignment views (apps GWASSIGN and GRESOURCE,
 * mini-app "gworkassign"), a browser grid that is not part of this program. It posts the grid's
 * load events to the view's bean (MiniAppControl answers them) and shows what they give in plain
 * HTML. The schedule view: a table of the project's assignments by labor, crew or craft (the
 * layout's visible columns). The week views (resources by day): a table of the crafts and crew
 * types with their labor and crews under them, and for each day of the week the hours free and,
 * for a labor or crew, the hours of its shift and those assigned. Assigning is done on the page
 * (its assignment and labor tables and buttons), which shows the views again.
 * No Gantt chart, no week navigation, no editing, no drag and drop.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var options = JSON.parse(root.querySelector("script.options").textContent);
	var view = root.appendChild(document.createElement("div"));

	function get(event, params) {
		var body = new URLSearchParams(params || {});
		body.set("event", event);
		body.set("targetid", options.id);
		return fetch(script.getAttribute("data-action"), { method: "POST", body: body }).then(function (r) { return r.json(); });
	}

	function element(parent, name, text) {
		var e = parent.appendChild(document.createElement(name));
		e.textContent = text == null ? "" : text;
		return e;
	}

	function date(value) {
		// grid dates are the user's times counted as UTC
		return new Date(value).toISOString().slice(0, 16).replace("T", " ");
	}

	function hours(value) {
		var minutes = Math.round(Math.abs(value || 0) * 60);
		return (value < 0 ? "-" : "") + Math.floor(minutes / 60) + ":" + String(minutes % 60).padStart(2, "0");
	}

	function renderAssignments(layout, items) {
		var cols = layout.Cols.filter(function (c) { return c.Visible == 1; });
		var table = element(view, "table");
		var head = element(table, "tr");
		element(head, "th", "Resource");
		cols.forEach(function (c) { element(head, "th", layout.Header[c.Name] || c.Name); });
		// each assignment on the row of the labor, crew or craft (while it waits) it is given to
		items.slice().sort(function (a, b) {
			return String(a._Resources).localeCompare(String(b._Resources)) || a.startTime - b.startTime;
		}).forEach(function (item) {
			var tr = element(table, "tr");
			tr.id = item.id;
			element(tr, "td", item._Resources);
			cols.forEach(function (c) {
				// a duration in hours, as an assignment dialog writes it back (H:MM)
				var value = item[c.Name];
				element(tr, "td", value == null ? "" : c.Name == "MXDURATION" && typeof value == "number" ? hours(value) : c.Type == "Date" ? date(value) : value);
			});
		});
	}

	function renderWeek(layout, items) {
		var days = layout.Lang.Format.ShortDayNames.split(",");
		var table = element(view, "table");
		var head = element(table, "tr");
		element(head, "th", layout.Header.CRAFT || "Resource");
		element(head, "th", layout.Header.name || "Description");
		var dated = false;
		(function rows(items, depth) {
			items.filter(function (r) { return r.Def != "RunData"; }).forEach(function (row) {
				var cells = (row.Items || []).filter(function (c) { return c.Def == "RunData"; });
				if (!dated) {
					// the days of the week, from the first resource's day cells
					cells.forEach(function (c) { element(head, "th", days[new Date(c.START).getUTCDay()] + " " + date(c.START).slice(0, 10)); });
					dated = true;
				}
				var tr = element(table, "tr");
				tr.id = row.id;
				element(tr, "td", "\u00a0\u00a0".repeat(depth) + (row.LABORCODE || row.AMCREW || row.CRAFT || row.AMCREWTYPE || row.id));
				element(tr, "td", row.RESOURCENAME);
				cells.forEach(function (c) {
					var i = c.DAYINDEX;
					var td = element(tr, "td");
					td.className = c._INTERNALSTATUS || "";
					td.style.whiteSpace = "pre-line";
					// a labor or crew: its free hours (negative when overbooked), its shift's and its assignments';
					// a craft or crew type: the cell's text as the bean writes it
					td.textContent = ("DAY" + i) in row
						? hours(row["DAY" + i]) + " free\nshift " + hours(row["WORKHOURSDAY" + i]) + ", assigned " + hours(row["loadLaborHrs" + i])
						: c.TEXT == null ? "" : c.TEXT;
				});
				rows(row.Items || [], depth + 1);
			});
		})(items, 0);
	}

	(async function () {
		var layout;
		if (/\.GWAResourceScheduleView$/.test(options.beanclass)) {
			layout = await get("async_load_gantt_project_ui", { projectid: options.projectid });
			renderAssignments(layout, (await get("async_load_gantt_project", { Data: "{}" })).Body[0].Items || []);
			return;
		}
		layout = await get("async_load_project_ui", { projectid: options.projectid });
		// the graphical resource view keeps its dates (ganttStart -1); the week view its selected week; a project
		// with no work has no rows
		renderWeek(layout, (await get("async_load_project_data", { projectid: options.projectid, ganttStart: -1 })).Body[0].Items || []);
	})();
})();
