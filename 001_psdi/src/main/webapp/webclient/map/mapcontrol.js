/*
 * Stands in for the browser map of the map control (MapControl, control type "mapcontrol"), a map
 * library that is not part of this program. It shows in plain HTML what the map's configuration
 * for the user's site gives (MapControl.getMapConfiguration): the map's provider, its start
 * location and the record's current place; and takes a place as a click on the map would, typed
 * (latitude, longitude, formatted address), sending setCurrentSALocation to the map control as
 * the map does. The page that comes back shows the record's new place. No map drawing, no tiles.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var conf = JSON.parse(root.querySelector("script.mapconf").textContent);
	var view = root.insertBefore(document.createElement("div"), script);

	function element(parent, name, text) {
		var e = parent.appendChild(document.createElement(name));
		if (text != null) {
			e.textContent = text;
		}
		return e;
	}

	function place(p) {
		return p && p.lat != null && p.lng != null ? p.lat + ", " + p.lng : "none";
	}

	function input(form, name, label) {
		var l = element(form, "label", label + " ");
		var i = element(l, "input");
		// sent only in the event's value
		i.dataset.name = name;
		form.appendChild(document.createTextNode(" "));
		return i;
	}

	function hidden(form, name, value) {
		var i = element(form, "input");
		i.type = "hidden";
		i.name = name;
		i.value = value;
		return i;
	}

	var start = conf.initialLocation || {};
	var gis = (conf.currentMbo || {}).gisdata || {};
	element(view, "p", "Map: " + conf.provider).className = "provider";
	element(view, "p", "Start location: " + place(start) + (start.level != null ? " (zoom " + start.level + ")" : "")).className = "start";
	element(view, "p", "Current place: " + place(gis) + (gis.address ? " - " + gis.address : "")).className = "current";

	// a click on the map gives its latitude, longitude and the address found there: here they are typed
	var form = element(view, "form");
	form.method = "post";
	form.action = script.getAttribute("data-action");
	var lat = input(form, "lat", "Latitude");
	var lng = input(form, "lng", "Longitude");
	var address = input(form, "formattedaddress", "Formatted address");
	hidden(form, "event", "setCurrentSALocation");
	hidden(form, "targetid", script.getAttribute("data-targetid"));
	var value = hidden(form, "value", "");
	element(form, "button", "Set location").type = "submit";
	form.onsubmit = function () {
		var taken = {};
		[lat, lng, address].forEach(function (i) {
			if (i.value.trim() != "") {
				taken[i.dataset.name] = i.value.trim();
			}
		});
		value.value = JSON.stringify(taken);
	};
})();
