/*
 * Resource loading configuration: reads, tests and saves how the exporter loads images and other
 * resources (AUTO, CONFIGURED with a base URL, DIRECT) through the REST resource
 * /resource-loading-config. Served through the plugin-info and js-i18n transformers, after rest.js.
 */
(function () {
    'use strict';

    var container = document.getElementById('scroll-pdf-resource-loading');
    var contextPath = container.getAttribute('data-context-path');
    var restUrl = contextPath + '/rest/SCROLL-SHORT-PLUGIN-KEY/1.0/resource-loading-config';
    var templateUrl = contextPath + '/download/resources/SCROLL-PLUGIN-KEY:resource-loading-resources/resource-loading-config.html';
    var request = ScrollPdfRest.request;

    var form;


    function showMessage(text, details) {
        form.querySelector('.scroll-pdf-message').textContent = text;
        form.querySelector('.scroll-pdf-details').textContent = details || '';
    }

    function showError(error) {
        showMessage(AJS.I18n.getText("admin.common.error") + ' ' + error.message);
    }

    function readForm() {
        var checked = form.querySelector('input[name="type"]:checked');
        return {type: checked ? checked.value : 'AUTO', configuredUrl: form.elements.configuredUrl.value};
    }

    function fillForm(config) {
        Array.prototype.forEach.call(form.querySelectorAll('input[name="type"]'), function (radio) {
            radio.checked = radio.value === config.type;
        });
        form.elements.configuredUrl.value = config.configuredUrl || '';
    }


    function save(event) {
        event.preventDefault();
        request('PUT', restUrl + '/config', readForm()).then(function () {
            showMessage(AJS.I18n.getText("admin.resourceloading.saved"));
        }).catch(showError);
    }

    function testConnection() {
        var config = readForm();
        var url = restUrl + '/testConnection?type=' + encodeURIComponent(config.type)
            + '&configuredUrl=' + encodeURIComponent(config.configuredUrl);
        showMessage(AJS.I18n.getText("admin.resourceloading.testing"));
        request('GET', url).then(function (result) {
            if (result.success) {
                showMessage(AJS.I18n.getText("admin.resourceloading.testsucceeded"));
            } else {
                showMessage(result.message, result.exception);
            }
        }).catch(showError);
    }


    Promise.all([
        fetch(templateUrl, {credentials: 'same-origin'}).then(function (response) {
            return response.text();
        }),
        request('GET', restUrl + '/config')
    ]).then(function (results) {
        container.innerHTML = results[0];
        form = container.querySelector('.scroll-pdf-resource-loading-form');
        form.addEventListener('submit', save);
        form.querySelector('.scroll-pdf-test').addEventListener('click', testConnection);
        fillForm(results[1]);
    }).catch(function (error) {
        container.textContent = AJS.I18n.getText("admin.common.error") + ' ' + error.message;
    });
})();
