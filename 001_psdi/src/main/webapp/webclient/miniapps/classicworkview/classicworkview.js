/*
 * Stands in for the grid renderer of the classic work view (WorkViewBean, mini-app "classicworkview"
 * of the apps SKDPROJECT and SKDWORK), a browser grid that is not part of this program. It posts the
 * grid's events to the view's bean (MiniAppControl answers them) and shows what they give in plain
 * HTML: a table of the project's activities, each under its parent (the layout's visible columns and
 * the successors each row links to, which the toolbar's dependencies button shows or hides), and a
 * button for the view's action Delete Constraints (on_handle_context_menu_item _DELETECONSTRAINTS) of
 * the ticked rows; a row's start or finish typed anew moves it (async_upload_changes), and the page's
 * Save keeps it. No Gantt chart, no drag and drop.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var options = JSON.parse(root.querySelector("script.options").textContent);
	var view = root.appendChild(document.createElement("div"));
	var layout, showDependencies;

	function send(event, params) {
		var body = new URLSearchParams(Object.assign({ event: event, targetid: options.id }, params));
		return fetch(script.getAttribute("data-action"), { method: "POST", body: body });
	}

	function json(event, params) {
		return send(event, params).then(function (r) { return r.json(); });
	}

	function add(parent, name, props) {
		return parent.appendChild(Object.assign(document.createElement(name), props));
	}

	// a column's value as the user reads it: grid dates are the user's times counted as UTC
	function text(value, type) {
		return value == null ? "" : type == "Date" ? new Date(value).toISOString().slice(0, 16).replace("T", " ") : String(value);
	}

	function rowsOf(items, rows, level) {
		(items || []).forEach(function (item) {
			item.level = level;
			rows.push(item);
			rowsOf(item.Items, rows, level + 1);
		});
		return rows;
	}

	async function load(message) {
		var data = await json("async_load_gantt_project");
		render(rowsOf(data.Body[0].Items, [], 0), message);
	}

	// a row's successors ("row type lag", ";" between them) by the successor's work order
	function dependencies(row, rows) {
		return (row._TG_DESENDANTS || "").split(";").filter(Boolean).map(function (d) {
			var to = rows.find(function (r) { return d.indexOf(r.id) == 0; });
			return to ? (to.WONUM || to.name) + " " + d.substring(to.id.length).toUpperCase() : d;
		}).join(", ");
	}

	async function deleteConstraints() {
		var selected = Array.from(view.querySelectorAll("input.select:checked")).map(function (c) { return c.value; });
		var reply = await json("on_handle_context_menu_item", { value: "_DELETECONSTRAINTS", id: selected.join(","),
			values: JSON.stringify({ selection: JSON.stringify(selected) }) });
		var io = reply.IO || {};
		await load(io.Result < 0 ? io.Message : null);
	}

	// a start or finish typed as the table shows it (2027-01-05 08:00): a new start moves the activity (its
	// finish keeps its length), a new finish ends it then; another text is no date
	async function move(row, name, value) {
		var time = Date.parse(value.trim().replace(" ", "T") + "Z");
		if (isNaN(time) || text(time, "Date") != value.trim()) {
			await load("Not a date: " + value + ". Type it as " + text(Date.UTC(2027, 0, 5, 8), "Date") + ".");
			return;
		}
		var change = { id: row.id, Changed: 1, endTime: row.endTime + time - row.startTime };
		change[name] = time;
		var io = (await json("async_upload_changes", { Data: JSON.stringify({ Changes: [change] }) })).IO || {};
		await load(io.Result < 0 ? io.Message : null);
	}

	function render(rows, message) {
		view.textContent = "";
		if (message) {
			add(view, "p", { className: "message", textContent: message });
		}
		var toolbar = add(view, "div", { className: "toolbar" });
		if (layout.Toolbar.Cells.split(",").indexOf("TOGGLEDEPS") >= 0) {
			add(toolbar, "button", { textContent: showDependencies ? "Hide Dependencies" : "Show Dependencies", onclick: function () {
				showDependencies = !showDependencies;
				render(rows);
			} });
		}
		add(toolbar, "button", { textContent: "Delete Constraints", onclick: deleteConstraints });
		var cols = layout.Cols.filter(function (c) { return c.Visible == 1; });
		var table = add(view, "table");
		var head = add(table, "tr");
		[""].concat(cols.map(function (c) { return layout.Header[c.Name] || c.Name; }), showDependencies ? ["Successors"] : [])
			.forEach(function (label) { add(head, "th", { textContent: label }); });
		rows.forEach(function (row) {
			var tr = add(table, "tr", { id: row.id });
			add(add(tr, "td"), "input", { type: "checkbox", className: "select", value: row.id });
			cols.forEach(function (c, i) {
				// a child row is indented under its parent; a date the layout lets change is typed in
				var td = add(tr, "td", { textContent: (i == 0 ? "\u00a0\u00a0".repeat(row.level) : "") + text(row[c.Name], c.Type) });
				if (c.Type == "Date" && c.CanEdit == 1) {
					td.textContent = "";
					var input = add(td, "input", { name: c.Name, value: text(row[c.Name], c.Type) });
					input.onchange = function () { move(row, c.Name, input.value); };
				}
			});
			if (showDependencies) {
				add(tr, "td", { textContent: dependencies(row, rows) });
			}
		});
	}

	(async function () {
		// the mini-app starts again: its bean forgets the schedule it kept
		await send("reset");
		layout = await json("async_load_gantt_project_ui", { projectid: options.projectid });
		// the toolbar's dependencies button starts as the layout has it
		showDependencies = layout.Toolbar.TOGGLEDEPS == 1;
		await load();
	})();
})();
