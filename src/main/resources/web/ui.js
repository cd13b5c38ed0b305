// The control page: keeps the token in this tab's session storage, sends it with every request,
// polls /status and calls the endpoints of the API.
"use strict";

var tokenKey = "apiToken";
var poll = null;

function $(id) { return document.getElementById(id); }

function token() { return sessionStorage.getItem(tokenKey) || ""; }

function show(text) { $("message").textContent = text || ""; }

// a request with the token; resolves to the response, or rejects with the API's error text
function call(method, path, body, type) {
  var headers = { "Authorization": "Bearer " + token() };
  if (body !== undefined) headers["Content-Type"] = type || "application/json";
  return fetch(path, { method: method, headers: headers, body: body, cache: "no-store" }).then(function (response) {
    if (response.status === 401) { logout(); throw new Error("the token was refused"); }
    if (!response.ok) {
      return response.text().then(function (text) {
        var error = text;
        try { error = JSON.parse(text).error || text; } catch (e) { }
        throw new Error(response.status + ": " + error);
      });
    }
    return response;
  });
}

function json(method, path, body) {
  return call(method, path, body === undefined ? undefined : JSON.stringify(body)).then(function (r) { return r.json(); });
}

function refresh() {
  json("GET", "/status").then(function (status) {
    $("state").textContent = status.state;
    $("status").textContent = JSON.stringify(status, null, 2);
    $("service").hidden = !status.service;
    if (status.service) listRuns();
  }).catch(function (e) { show(e.message); });
}

function listRuns() {
  json("GET", "/runs").then(function (list) {
    var body = $("runs").querySelector("tbody");
    body.textContent = "";
    list.runs.forEach(function (run) {
      var row = document.createElement("tr");
      [run.run, run.scenario, run.state, run.result, run.exitCode].forEach(function (value) {
        var cell = document.createElement("td");
        cell.textContent = value === null || value === undefined ? "" : value;
        row.appendChild(cell);
      });
      body.appendChild(row);
    });
  }).catch(function (e) { show(e.message); });
}

function listScenarios() {
  json("GET", "/scenarios").then(function (list) {
    var select = $("scenario");
    select.textContent = "";
    list.scenarios.forEach(function (one) {
      var option = document.createElement("option");
      option.value = one.path;
      option.textContent = one.path;
      select.appendChild(option);
    });
  }).catch(function (e) { show(e.message); });
}

function download(path, name) {
  call("GET", path).then(function (r) { return r.blob(); }).then(function (blob) {
    var link = document.createElement("a");
    link.href = URL.createObjectURL(blob);
    link.download = name;
    document.body.appendChild(link);
    link.click();
    link.remove();
    setTimeout(function () { URL.revokeObjectURL(link.href); }, 1000);
  }).catch(function (e) { show(e.message); });
}

function login() {
  sessionStorage.setItem(tokenKey, $("token").value.trim());
  $("token").value = "";
  json("GET", "/status").then(function () {
    $("login").hidden = true;
    $("control").hidden = false;
    refresh();
    listScenarios();
    poll = setInterval(refresh, 2000);
  }).catch(function (e) { $("loginMessage").textContent = e.message; });
}

function logout() {
  sessionStorage.removeItem(tokenKey);
  if (poll) clearInterval(poll);
  poll = null;
  $("login").hidden = false;
  $("control").hidden = true;
}

function number(id) {
  var value = $(id).value.trim();
  return value === "" ? undefined : Number(value);
}

document.addEventListener("DOMContentLoaded", function () {
  $("useToken").addEventListener("click", login);
  $("token").addEventListener("keydown", function (e) { if (e.key === "Enter") login(); });
  $("setRate").addEventListener("click", function () {
    var body = {};
    if (number("cps") !== undefined) body.cps = number("cps");
    if (number("maxConcurrent") !== undefined) body.maxConcurrent = number("maxConcurrent");
    json("PUT", "/rate", body).then(function () { show(""); refresh(); }).catch(function (e) { show(e.message); });
  });
  $("stop").addEventListener("click", function () {
    call("POST", "/stop").then(function () { show(""); refresh(); }).catch(function (e) { show(e.message); });
  });
  $("shutdown").addEventListener("click", function () {
    if (!confirm("End the program?")) return;
    call("POST", "/shutdown").then(function () { show("The program ends."); if (poll) clearInterval(poll); }).catch(function (e) { show(e.message); });
  });
  Array.prototype.forEach.call(document.querySelectorAll("button.download"), function (button) {
    button.addEventListener("click", function () { download(button.dataset.path, button.dataset.name); });
  });
  $("run").addEventListener("click", function () {
    var body = { scenario: $("scenario").value };
    if ($("remote").value.trim()) body.remote = $("remote").value.trim();
    if (number("totalCalls") !== undefined) body.totalCalls = number("totalCalls");
    if (number("runCps") !== undefined) body.cps = number("runCps");
    if ($("gate").value.trim()) body.gate = $("gate").value.trim();
    json("POST", "/run", body).then(function () { show(""); refresh(); }).catch(function (e) { show(e.message); });
  });
  $("sendUpload").addEventListener("click", function () {
    var file = $("upload").files[0];
    if (!file) return;
    call("POST", "/scenarios?name=" + encodeURIComponent(file.name), file, "text/plain")
      .then(function () { show("Uploaded " + file.name); listScenarios(); }).catch(function (e) { show(e.message); });
  });
  if (token()) {
    $("token").value = token();
    login();
  }
});
