<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%--
  Role picker (view "role/index" of AuthorityController./authority/roleshow), opened by the permission
  dialog that EformPermission.getPermitUrl names: top.DIALOG_WIN.open("权限设置", caller, url, ...), where
  caller.inputObj is the current permission string and caller.setValue takes the new one.
  The tree comes from /authority/rolelist (children of the application's root role) and, when a folder is
  opened, /authority/roleTree?roleNodeID=. The chosen roles are returned as "G[roleId]" entries joined with
  "||", the permission form that EformPermission.isBelongToObjects checks. With method=1 (a field's permission in
  the designer) each role has a read (读) and a write (写) box, and the value is "1{read roles}2{write roles}",
  the form the compiler reads (PermissionBean).
--%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>权限设置</title>
<style>
  body { font: 13px sans-serif; margin: 8px; }
  ul { list-style: none; padding-left: 18px; margin: 0; }
  #tree { height: 440px; overflow: auto; border: 1px solid #ccc; padding: 4px; }
  .toggle { cursor: pointer; display: inline-block; width: 14px; }
  .buttons { margin-top: 8px; text-align: right; }
</style>
</head>
<body>
<div id="tree"><ul id="root"></ul></div>
<div class="buttons">
  <input type="text" id="result" size="40" readonly>
  <button type="button" onclick="ok()">确定</button>
  <button type="button" onclick="clearAll()">清空</button>
  <button type="button" onclick="cancel()">取消</button>
</div>
<script>
  var ctx = "<%= request.getContextPath() %>";
  var caller = (top.DIALOG_WIN && top.DIALOG_WIN._caller) ? top.DIALOG_WIN._caller : null;
  var field = <%= "1".equals(request.getParameter("method")) %>;
  var chosen = [[], []];

  // Role ids of the current value (of its read and write blocks for a field): the ids inside every "X[...]"
  // entry, comma separated.
  (function () {
    var v = caller ? caller.inputObj : "";
    if (v && typeof v === "object") v = v.value;
    (field ? [/1\{(.*?\])\}/.exec(v || ""), /2\{(.*?\])\}/.exec(v || "")] : [[v, v]]).forEach(function (part, k) {
      var m, re = /\[([^\]]*)\]/g;
      while (part && (m = re.exec(part[1] || "")) !== null) {
        m[1].split(",").forEach(function (id) { if (id && chosen[k].indexOf(id) < 0) chosen[k].push(id); });
      }
    });
    show();
  })();

  function roles(k) {
    return chosen[k].map(function (id) { return "G[" + id + "]"; }).join("||");
  }

  function show() {
    document.getElementById("result").value = !field ? roles(0)
      : (chosen[0].length ? "1{" + roles(0) + "}" : "") + (chosen[1].length ? "2{" + roles(1) + "}" : "");
  }

  function load(url, ul) {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", url, true);
    xhr.onload = function () {
      if (xhr.status != 200) { alert("读取角色失败"); return; }
      JSON.parse(xhr.responseText).forEach(function (node) { ul.appendChild(item(node)); });
    };
    xhr.send();
  }

  function item(node) {
    var li = document.createElement("li");
    var toggle = document.createElement("span");
    toggle.className = "toggle";
    li.appendChild(toggle);
    if (node.type === "role") {
      (field ? ["读", "写"] : [""]).forEach(function (label, k) {
        var box = document.createElement("input");
        box.type = "checkbox";
        box.checked = chosen[k].indexOf(node.id) >= 0;
        box.onclick = function () {
          var i = chosen[k].indexOf(node.id);
          if (box.checked && i < 0) chosen[k].push(node.id);
          if (!box.checked && i >= 0) chosen[k].splice(i, 1);
          show();
        };
        li.appendChild(box);
        if (label) li.appendChild(document.createTextNode(label));
      });
    }
    li.appendChild(document.createTextNode(node.name));
    li.title = node.dn || "";
    if (node.isParent) {
      var sub = document.createElement("ul");
      sub.style.display = "none";
      li.appendChild(sub);
      toggle.textContent = "+";
      toggle.onclick = function () {
        if (!sub.loaded) { sub.loaded = true; load(ctx + "/authority/roleTree?roleNodeID=" + encodeURIComponent(node.id), sub); }
        var open = sub.style.display === "none";
        sub.style.display = open ? "" : "none";
        toggle.textContent = open ? "-" : "+";
      };
    }
    return li;
  }

  function ok() {
    if (caller && caller.setValue) caller.setValue(document.getElementById("result").value);
    cancel();
  }

  function clearAll() {
    chosen = [[], []];
    var boxes = document.querySelectorAll("#tree input[type=checkbox]");
    for (var i = 0; i < boxes.length; i++) boxes[i].checked = false;
    show();
  }

  function cancel() {
    if (top.DIALOG_WIN && top.DIALOG_WIN.close) top.DIALOG_WIN.close(); else window.close();
  }

  load(ctx + "/authority/rolelist", document.getElementById("root"));
</script>
</body>
</html>
