/*
 * Stands in for the code editor of the script editor mini-app (app AUTOSCRIPT, mini-app
 * "scripteditor", bean AceEditorBean), a browser editor that is not part of this program. It asks
 * the bean for the script's source and type (getsource), shows the source in a plain text area, and
 * sends what is typed there to the bean (update), which puts it on the record; the app's Save saves
 * it. No highlighting, no completion.
 */
(function () {
	var script = document.currentScript;
	var root = script.parentNode;
	var options = JSON.parse(root.querySelector("script.options").textContent);
	var type = root.appendChild(document.createElement("span"));
	var source = root.appendChild(document.createElement("textarea"));
	source.rows = 12;
	source.cols = 80;
	// the updates are sent in turn, each with the text as it is then; a link followed while one is
	// on its way waits for it
	var sent = Promise.resolve();
	var queued = false;
	var pending = 0;

	function post(event, params) {
		var body = new URLSearchParams(params || {});
		body.set("event", event);
		body.set("targetid", options.id);
		return fetch(script.getAttribute("data-action"), { method: "POST", body: body }).then(function (r) { return r.text(); });
	}

	source.addEventListener("input", function () {
		if (queued) {
			return;
		}
		queued = true;
		pending++;
		sent = sent.then(function () {
			queued = false;
			return post("update", { source: source.value });
		}).then(done, done);
	});

	function done() {
		pending--;
	}

	document.addEventListener("click", function (e) {
		var link = e.target.closest("a");
		if (link && pending > 0) {
			e.preventDefault();
			sent.then(function () { location.href = link.href; });
		}
	}, true);

	post("getsource").then(JSON.parse).then(function (o) {
		type.textContent = " (" + o.type + ")";
		// the bean keeps the source HTML-encoded: a text area's markup reads its entities back as text
		source.innerHTML = o.source || "";
	});
})();
