/*
 * The console's tree renderer: draws the JavaScript-array trees that the actions put in the request
 * (orgTree, organize, roleClass, roleList, CodeTree, resource, ...) as a nested list of links.
 *
 * A row is [id, parentId, name, ...] (further fields are ignored). Ids are compared as strings, so 5
 * and "5" are the same node. A row whose parentId is no row's id is drawn at the top (the root row
 * [0,-1,"name"], or the rows ['3','0','name'] of a tree without a root row).
 *
 * drawTree(target, rows, link, options)
 *   target  the element, or its id, that receives the list (its content is replaced)
 *   rows    the rows (an array, or null/undefined for an empty tree)
 *   link    what a node's link does: a function(id, name, row), or a URL pattern in which {id} is
 *           replaced by the node's id and {name} by its name (both URL-encoded); null: plain text
 *   options (optional) an object with
 *     target    the window or frame name that URL links open in
 *     leaves    rows [id, parentId, name, ...] hung under the nodes of rows whose id is their
 *               parentId (e.g. roles ['roleId',"classId","roleName"] under their role classes)
 *     leafLink  the leaves' link, like link
 *     selected  the id of the node to show in bold
 *
 * Each link gets the class "tree-node" (or "tree-leaf") and the attribute data-id.
 */
function drawTree(target, rows, link, options) {
	var opts = options || {};
	var box = typeof target == "string" ? document.getElementById(target) : target;
	rows = rows || [];
	var leaves = opts.leaves || [];

	var ids = {};
	for (var i = 0; i < rows.length; i++)
		ids[String(rows[i][0])] = true;

	function children(list, parentId) {
		var found = [];
		for (var i = 0; i < list.length; i++)
			if (String(list[i][1]) == parentId)
				found.push(list[i]);
		return found;
	}

	function item(row, how, cls) {
		var li = document.createElement("li");
		var id = String(row[0]), name = String(row[2]);
		var a;
		if (how == null) {
			a = document.createElement("span");
		} else if (typeof how == "function") {
			a = document.createElement("a");
			a.href = "#";
			a.onclick = function() { how(id, name, row); return false; };
		} else {
			a = document.createElement("a");
			a.href = how.replace(/\{id\}/g, encodeURIComponent(id)).replace(/\{name\}/g, encodeURIComponent(name));
			if (opts.target)
				a.target = opts.target;
		}
		a.className = cls;
		a.setAttribute("data-id", id);
		a.appendChild(document.createTextNode(name));
		if (opts.selected != null && String(opts.selected) == id && cls == "tree-node") {
			var b = document.createElement("b");
			b.appendChild(a);
			li.appendChild(b);
		} else {
			li.appendChild(a);
		}
		return li;
	}

	// seen guards against a row that is its own ancestor
	var seen = {};
	function branch(list) {
		var ul = document.createElement("ul");
		for (var i = 0; i < list.length; i++) {
			var id = String(list[i][0]);
			if (seen[id])
				continue;
			seen[id] = true;
			var li = item(list[i], link, "tree-node");
			var sub = children(rows, id);
			var subLeaves = children(leaves, id);
			if (sub.length > 0 || subLeaves.length > 0) {
				var ulSub = sub.length > 0 ? branch(sub) : document.createElement("ul");
				for (var j = 0; j < subLeaves.length; j++)
					ulSub.appendChild(item(subLeaves[j], opts.leafLink, "tree-leaf"));
				li.appendChild(ulSub);
			}
			ul.appendChild(li);
		}
		return ul;
	}

	var top = [];
	for (var k = 0; k < rows.length; k++)
		if (!ids[String(rows[k][1])] || String(rows[k][1]) == String(rows[k][0]))
			top.push(rows[k]);

	box.innerHTML = "";
	box.appendChild(branch(top));
}

/*
 * The name of the row with the given id in rows (ids compared as strings), or "" if there is none.
 */
function treeNodeName(rows, id) {
	rows = rows || [];
	for (var i = 0; i < rows.length; i++)
		if (String(rows[i][0]) == String(id))
			return String(rows[i][2]);
	return "";
}
