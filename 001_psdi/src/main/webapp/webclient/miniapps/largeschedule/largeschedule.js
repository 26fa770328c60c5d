/*
 * Stands in for the grid renderer of the large schedule's work view and resource load view (app
 * SKDLARGE, mini-app "largeschedule"), a browser grid that is not part of this program. It posts the
 * grid's events to the view's bean (MiniAppControl answers them) and shows what they give in plain
 * HTML. The work view: a button for each toolbar action of the layout whose grid function it knows,
 * and a table of the loaded pages' rows (the layout's visible columns, and the critical and float
 * marks the rows carry), whose start or finish typed anew moves the activity (async_upload_changes,
 * which saves it). The resource load view: a table of the resources over the project's dates (the
 * layout's visible columns, and the availability, load and overload of each date range).
 * No Gantt chart, no drag and drop.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var options = JSON.parse(root.querySelector("script.options").textContent);
	// the grid functions of the toolbar's buttons and the actions they send (on_handle_context_menu_item)
	var actions = { "this._runCPM()": "_cpmall", "this._runCPMSelected()": "_cpmselected", "this._runUpdateSummary()": "_updateSummary" };
	var view = root.appendChild(document.createElement("div"));
	var layout;

	function post(event, params) {
		var body = new URLSearchParams(params || {});
		body.set("event", event);
		body.set("targetid", options.id);
		return fetch(script.getAttribute("data-action"), { method: "POST", body: body }).then(function (r) { return r.text(); });
	}

	function get(event, params) {
		return post(event, params).then(JSON.parse);
	}

	function element(parent, name, text) {
		var e = parent.appendChild(document.createElement(name));
		if (text != null) {
			e.textContent = text;
		}
		return e;
	}

	function show(value, type) {
		if (value == null) {
			return "";
		}
		// grid dates are the user's times counted as UTC
		return type == "Date" ? new Date(value).toISOString().slice(0, 16).replace("T", " ") : String(value);
	}

	function rowsOf(items, rows) {
		(items || []).forEach(function (item) {
			rows.push(item);
			rowsOf(item.Items, rows);
		});
		return rows;
	}

	async function load() {
		// a schedule with no work has no pages ({})
		var pages = (await get("async_load_gantt_pages")).Body || [];
		var rows = [];
		for (var i = 0; i < pages.length; i++) {
			var page = await get("async_load_gantt_page", { Data: JSON.stringify({ Body: [{ id: String(pages[i].id) }] }) });
			rowsOf(page.Body[0].Items, rows);
		}
		render(rows);
	}

	async function run(action) {
		var selected = Array.from(view.querySelectorAll("input.select:checked")).map(function (c) { return c.value; });
		var reply = await get("on_handle_context_menu_item", { value: action, id: selected.join(","), values: "" });
		await load();
		var io = reply.IO || {};
		if (io.Result < 0) {
			say(io.Message);
		}
	}

	// a start or finish typed as the view shows it (2027-01-05 08:00): a new start moves the row (its finish
	// keeps its length), a new finish ends it then; another text is no date
	async function move(row, name, text) {
		var value = Date.parse(text.trim().replace(" ", "T") + "Z");
		if (isNaN(value) || show(value, "Date") != text.trim()) {
			await load();
			say("Not a date: " + text + ". Type it as " + show(Date.UTC(2027, 0, 5, 8), "Date") + ".");
			return;
		}
		var change = { id: row.id, Changed: 1, endTime: row.endTime + value - row.startTime };
		change[name] = value;
		var io = (await get("async_upload_changes", { Data: JSON.stringify({ Changes: [change] }) })).IO || {};
		await load();
		if (io.Result < 0) {
			say(io.Message);
		}
	}

	function say(message) {
		// the message may break its lines as the grid's message box does
		var p = view.insertBefore(document.createElement("p"), view.firstChild);
		p.className = "message";
		message.split("<br/>").forEach(function (line, i) {
			if (i > 0) {
				element(p, "br");
			}
			p.appendChild(document.createTextNode(line));
		});
	}

	function render(rows) {
		view.textContent = "";
		var toolbar = element(view, "div");
		toolbar.className = "toolbar";
		layout.Toolbar.Cells.split(",").forEach(function (cell) {
			var action = actions[layout.Toolbar[cell + "OnClick"]];
			if (action) {
				element(toolbar, "button", layout.Toolbar[cell + "Tip"] || cell).onclick = function () { run(action); };
			}
		});
		var cols = layout.Cols.filter(function (c) { return c.Visible == 1; });
		// the critical path's marks, where the rows carry them (float in hours)
		var marks = ["CRITICAL", "FLOATVAL"].filter(function (m) { return rows.some(function (r) { return m in r; }); });
		var table = element(view, "table");
		var head = element(table, "tr");
		element(head, "th");
		cols.forEach(function (c) { element(head, "th", layout.Header[c.Name] || c.Name); });
		marks.forEach(function (m) { element(head, "th", { CRITICAL: "Critical", FLOATVAL: "Float" }[m]); });
		rows.forEach(function (row) {
			var tr = element(table, "tr");
			tr.id = row.id;
			var select = element(element(tr, "td"), "input");
			select.type = "checkbox";
			select.className = "select";
			select.value = row.id;
			cols.forEach(function (c) {
				if (c.Type != "Date" || c.CanEdit != 1) {
					element(tr, "td", show(row[c.Name], c.Type));
					return;
				}
				var input = element(element(tr, "td"), "input");
				input.name = c.Name;
				input.value = show(row[c.Name], c.Type);
				input.onchange = function () { move(row, c.Name, input.value); };
			});
			marks.forEach(function (m) { element(tr, "td", show(row[m])); });
		});
	}

	function renderResources(data) {
		// the chart's availability, load and overload columns (per shift group) follow the visible ones
		var names = layout.Cols.filter(function (c) { return c.Visible !== false; }).map(function (c) { return c.Name; })
			.concat(layout.RightCols.find(function (c) { return c.Type == "Gantt"; }).GanttAvailability.split(","));
		var table = element(view, "table");
		var head = element(table, "tr");
		names.forEach(function (n) { element(head, "th", layout.Header[n] || n.replace(/^(avail|load|overload)/, "$1 ")); });
		rowsOf(data.Body[0].Items, []).filter(function (r) { return !r._DATAGROUPNAME; }).forEach(function (row) {
			var tr = element(table, "tr");
			tr.id = row.id;
			names.forEach(function (n) {
				// a chart value holds "#from~to#value;" for each date range
				element(tr, "td", show(row[n]).replace(/#(\d+)~(\d+)#([^;]*);/g, function (m, from, to, value) {
					return show(Number(from), "Date") + " - " + show(Number(to), "Date") + ": " + Number(value) + "\n";
				})).style.whiteSpace = "pre-line";
			});
		});
	}

	(async function () {
		// the mini-app starts again: its bean forgets the schedule it kept
		await post("reset");
		if (/\.ResourceMaxHoursView$/.test(options.beanclass)) {
			layout = await get("async_load_project_ui", { projectid: options.projectid });
			renderResources(await get("async_load_project_data", { start: options.startDate, end: options.endDate }));
			return;
		}
		layout = await get("async_load_gantt_project_ui", { projectid: options.projectid });
		await load();
	})();
})();
