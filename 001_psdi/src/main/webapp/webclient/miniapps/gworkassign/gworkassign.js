/*
 * Stands in for the grid renderer of the work assignment views (apps GWASSIGN and GRESOURCE,
 * mini-app "gworkassign"), a browser grid that is not part of this program. It posts the grid's
 * events to the view's bean (MiniAppControl answers them) and shows what they give in plain
 * HTML. The schedule view: a table of the project's assignments by labor, crew or craft (the
 * layout's visible columns), a row's start or finish typed anew (async_upload_changes), and the
 * buttons of its toolbar that turn the week (_gotoWeek, _gotoWeekDate). The week views (resources
 * by day): a table of the crafts and crew types with their labor and crews under them, and for
 * each day of the week the hours free and, for a labor or crew, the hours of its shift and those
 * assigned; a labor's or crew's day picked from it takes Unassign All (async_unassign_all) or a
 * reason code of changed availability (async_save_modavail_rsncode, Remove:
 * async_delete_modavail_rsncode); the graphical resource view turns its week (_gotoPeriod,
 * _setStartDate). Assigning is done on the page (its assignment and labor tables and buttons), which
 * shows the views again. No Gantt chart, no drag and drop.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var options = JSON.parse(root.querySelector("script.options").textContent);
	var view = root.appendChild(document.createElement("div"));
	// the day cell (of a labor or crew) picked in a week view
	var picked;

	function get(event, params) {
		var body = new URLSearchParams(params || {});
		body.set("event", event);
		body.set("targetid", options.id);
		return fetch(script.getAttribute("data-action"), { method: "POST", body: body }).then(function (r) { return r.text(); }).then(function (text) {
			if (text.indexOf("<!DOCTYPE") == 0) {
				// a page in place of the answer (a message box of a refused change) is shown as the page's forms show theirs
				document.open();
				document.write(text);
				document.close();
			}
			return JSON.parse(text);
		});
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

	// a date typed as the views show it (2027-01-05 08:00, or a day alone), as a grid date; null when it is none
	function typed(text) {
		var t = text.trim().length == 10 ? text.trim() + " 00:00" : text.trim();
		var value = /^\d{4}-\d\d-\d\d \d\d:\d\d$/.test(t) ? Date.parse(t.replace(" ", "T") + "Z") : NaN;
		return isNaN(value) || date(value) != t ? null : value;
	}

	function hours(value) {
		var minutes = Math.round(Math.abs(value || 0) * 60);
		return (value < 0 ? "-" : "") + Math.floor(minutes / 60) + ":" + String(minutes % 60).padStart(2, "0");
	}

	function say(text) {
		if (text) {
			view.insertBefore(document.createElement("p"), view.firstChild).className = "message";
			view.firstChild.textContent = text;
		}
	}

	function button(parent, text, onclick) {
		element(parent, "button", text).onclick = onclick;
	}

	// the other views of the page show their data again (of the week turned to, when given)
	function tell(startWeekDay) {
		document.dispatchEvent(new CustomEvent("gworkassign", { detail: { from: options.id, startWeekDay: startWeekDay } }));
	}

	// a new start moves the assignment (its finish keeps its length), a new finish ends it then
	async function change(item, name, text) {
		var value = typed(text);
		if (value == null) {
			await showAssignments("Not a date: " + text + ". Type it as " + date(Date.UTC(2027, 0, 5, 8)) + ".");
			return;
		}
		var moved = { id: item.id, Changed: 1, endTime: item.endTime + value - item.startTime };
		moved[name] = value;
		var reply = await get("async_upload_changes", { Data: JSON.stringify({ Changes: [moved] }) });
		await showAssignments((reply.IO || {}).Result < 0 ? reply.IO.Message : null);
		tell();
	}

	async function turn(event, params) {
		var reply = await get(event, params);
		Array.from(view.querySelectorAll("p.message")).forEach(function (p) { p.remove(); });
		if (reply.startWeekDay != null) {
			view.querySelector(".week").textContent = "Week of " + date(reply.startWeekDay).slice(0, 10);
			tell(reply.startWeekDay);
		}
	}

	async function showAssignments(message) {
		var layout = await get("async_load_gantt_project_ui", { projectid: options.projectid });
		var items = (await get("async_load_gantt_project", { Data: "{}" })).Body[0].Items || [];
		view.textContent = "";
		var toolbar = element(view, "div");
		toolbar.className = "toolbar";
		turnButtons(toolbar, layout, function (to) {
			return to.date != null ? turn("_gotoWeekDate", { selectedDate: to.date }) : turn("_gotoWeek", { direction: to.direction });
		});
		element(toolbar, "span").className = "week";
		say(message);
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
				var text = value == null ? "" : c.Name == "MXDURATION" && typeof value == "number" ? hours(value) : c.Type == "Date" ? date(value) : value;
				if (c.Type == "Date" && c.CanEdit == 1) {
					// its start or finish typed anew moves it
					var input = element(element(tr, "td"), "input");
					input.value = text;
					input.name = c.Name;
					input.onchange = function () { change(item, c.Name, input.value); };
				} else {
					element(tr, "td", text);
				}
			});
		});
	}

	// the toolbar's buttons that turn the week: back and forward (PREVIOUSWEEK and NEXTWEEK, or PREVIOUS and
	// NEXT), and to the week of a day typed (GOTOSELECTDAY)
	function turnButtons(toolbar, layout, go) {
		layout.Toolbar.Cells.split(",").forEach(function (cell) {
			if (/^(PREVIOUS|NEXT)(WEEK)?$/.test(cell)) {
				button(toolbar, layout.Toolbar[cell + "Tip"], function () { go({ direction: cell.indexOf("NEXT") == 0 ? 1 : 0 }); });
			} else if (cell == "GOTOSELECTDAY") {
				var day = element(toolbar, "input");
				day.placeholder = "2027-01-11";
				button(toolbar, layout.Toolbar.GOTOSELECTDAYTip, function () {
					var value = typed(day.value);
					return value == null ? say("Not a date: " + day.value + ". Type it as 2027-01-11.") : go({ date: value });
				});
			}
		});
	}

	// a week view's tools for the day picked: unassign it, change its availability; the graphical resource
	// view's, to turn its week
	function weekTools(layout, days) {
		var toolbar = element(view, "div");
		toolbar.className = "toolbar";
		if (/\.GResourceView$/.test(options.beanclass)) {
			turnButtons(toolbar, layout, function (to) { return showFrom(to, days[0]); });
		} else {
			button(toolbar, "Unassign All", function () {
				return !picked ? showWeek("Pick a day of a labor or crew.")
					: get("async_unassign_all", { projectid: options.projectid, id: picked.resource, date: picked.date }).then(function () { tell(); return showWeek(); });
			});
		}
		if (layout.Toolbar.MODAVAILRSNCODEEnumKeys || layout.Toolbar.MODAVAILRSNCODEEnum) {
			var reason = select(toolbar, layout.Toolbar, "MODAVAILRSNCODE");
			var duration = select(toolbar, layout.Toolbar, "MODAVAILDURTYPE");
			reason.onchange = function () {
				var params = { projectid: options.projectid, selection: picked && picked.objectId, objectName: picked && picked.objectName,
					date: picked && picked.date, durationType: duration.value, reasonCode: reason.value };
				// Remove takes the changed availability away
				return !picked ? showWeek("Pick a day of a labor or crew.")
					: get(reason.value == "REMOVE" ? "async_delete_modavail_rsncode" : "async_save_modavail_rsncode", params).then(function () { return showWeek(); });
			};
		}
	}

	// a choice of the toolbar's list (its labels in Enum, its values in EnumKeys, each led by a comma)
	function select(parent, toolbar, name) {
		var list = element(parent, "select");
		var keys = (toolbar[name + "EnumKeys"] || toolbar[name + "Enum"]).split(",").slice(1);
		var labels = (toolbar[name + "Enum"] || "").split(",").slice(1);
		element(list, "option", toolbar[name + "Tip"]).value = "";
		keys.forEach(function (k, i) {
			var o = element(list, "option", (labels[i] || k).replace(/<[^>]*>/g, ""));
			o.value = k;
			o.selected = name == "MODAVAILDURTYPE" && o.textContent == toolbar[name];
		});
		return list;
	}

	// the graphical resource view shows its days from the week of a date (_setStartDate): one typed, or the start
	// of the week before or after the first one shown (_gotoPeriod)
	async function showFrom(to, first) {
		var date = to.date != null ? to.date : (await get("_gotoPeriod", { direction: to.direction, zoomLevel: 0, weekStart: first })).startGanttDate;
		await get("_setStartDate", { currentDate: date });
		await showWeek();
	}

	async function showWeek(message, startWeekDay) {
		var layout = await get("async_load_project_ui", { projectid: options.projectid });
		if (startWeekDay != null) {
			await get("_gotoWeek", { startWeekDay: startWeekDay });
		}
		// the graphical resource view keeps its dates (ganttStart -1); the week view its selected week; a project
		// with no work has no rows
		var items = (await get("async_load_project_data", { projectid: options.projectid, ganttStart: -1 })).Body[0].Items || [];
		view.textContent = "";
		picked = null;
		// the days shown, from the first resource's day cells
		var days = items.length ? (items[0].Items || []).filter(function (c) { return c.Def == "RunData"; }).map(function (c) { return c.START; }) : [];
		weekTools(layout, days);
		say(message);
		renderWeek(layout, items);
	}

	function renderWeek(layout, items) {
		var names = layout.Lang.Format.ShortDayNames.split(",");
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
					cells.forEach(function (c) { element(head, "th", names[new Date(c.START).getUTCDay()] + " " + date(c.START).slice(0, 10)); });
					dated = true;
				}
				var tr = element(table, "tr");
				tr.id = row.id;
				element(tr, "td", "\u00a0\u00a0".repeat(depth) + (row.LABORCODE || row.AMCREW || row.CRAFT || row.AMCREWTYPE || row.id));
				element(tr, "td", row.RESOURCENAME);
				cells.forEach(function (c) {
					// the day's values, kept by its week (WEEKn_) and its day in the week
					var day = "WEEK" + c.WEEK + "_", i = (c.DAYINDEX - 1) % 7 + 1;
					var td = element(tr, "td");
					td.className = c._INTERNALSTATUS || "";
					td.style.whiteSpace = "pre-line";
					// a labor or crew: its free hours (negative when overbooked), its shift's and its assignments';
					// a craft or crew type: the cell's text as the bean writes it
					td.textContent = (day + "DAY" + i) in row
						? hours(row[day + "DAY" + i]) + " free\nshift " + hours(row[day + "WORKHOURSDAY" + i]) + ", assigned " + hours(row[day + "loadLaborHrs" + i])
						: c.TEXT == null ? "" : c.TEXT;
					if (row._OBJECTID != null) {
						// a labor's or crew's day is picked by a click
						td.onclick = function () {
							Array.from(table.querySelectorAll("td.picked")).forEach(function (p) { p.classList.remove("picked"); });
							td.classList.add("picked");
							picked = { resource: row.id, objectId: row._OBJECTID, objectName: row._OBJECTNAME, date: c.START };
						};
					}
				});
				rows(row.Items || [], depth + 1);
			});
		})(items, 0);
	}

	// the views of one page follow one another: a change or a week turned in one shows in the others
	document.addEventListener("gworkassign", function (e) {
		if (e.detail.from == options.id) {
			return;
		}
		if (/\.GWAResourceScheduleView$/.test(options.beanclass)) {
			showAssignments();
		} else {
			showWeek(null, e.detail.startWeekDay);
		}
	});
	(/\.GWAResourceScheduleView$/.test(options.beanclass) ? showAssignments : showWeek)();
})();
