/*
 * Export scheme management: lists, creates, edits and deletes the export schemes of one scope (global,
 * or the space in data-space-key) through the REST resource /export-scheme. New schemes start as a copy
 * of the initial export scheme. Served through the plugin-info and js-i18n transformers, after rest.js.
 */
(function () {
    'use strict';

    var PAGE_BUILDER_FLAGS = ['processTocMacros', 'processChildrenMacros', 'enableHeadingPromotion',
        'processSectionColumnMacroAsTable', 'replaceThumbnailsWithFullSize', 'convertImageGalleries',
        'usePageLabelsAsIndexTerms', 'processNumberedHeadingsMacros'];

    var container = document.getElementById('scroll-pdf-export-schemes');
    var contextPath = container.getAttribute('data-context-path');
    var spaceKey = container.getAttribute('data-space-key');
    var restUrl = contextPath + '/rest/SCROLL-SHORT-PLUGIN-KEY/1.0';
    var templateUrl = contextPath + '/download/resources/SCROLL-PLUGIN-KEY:export-schemes-resources/export-schemes.html';
    var exporterKey = 'SCROLL-EXPORTER-KEY';
    var request = ScrollPdfRest.request;

    var dialogData;
    var scheme;
    var form;


    function query(params) {
        return Object.keys(params).filter(function (name) {
            return params[name];
        }).map(function (name) {
            return encodeURIComponent(name) + '=' + encodeURIComponent(params[name]);
        }).join('&');
    }

    function element(name, text) {
        var result = document.createElement(name);
        if (text) {
            result.textContent = text;
        }
        return result;
    }

    function showMessage(text) {
        container.querySelector('.scroll-pdf-message').textContent = text;
    }

    function showError(error) {
        showMessage(AJS.I18n.getText("admin.common.error") + ' ' + error.message);
    }


    function loadList() {
        var url = restUrl + '/export-scheme?' + query({exporterId: exporterKey, spaceKey: spaceKey, includeBundled: 'false'});
        return request('GET', url).then(function (descriptors) {
            var body = container.querySelector('.scroll-pdf-scheme-list tbody');
            body.innerHTML = '';
            if (!descriptors.length) {
                var row = body.insertRow();
                row.insertCell().textContent = AJS.I18n.getText("admin.exportschemes.none");
            }
            descriptors.forEach(function (descriptor) {
                var row = body.insertRow();
                row.insertCell().textContent = descriptor.name;
                row.insertCell().textContent = descriptor.description || '';
                var actions = row.insertCell();
                var edit = element('button', AJS.I18n.getText("admin.exportschemes.edit"));
                edit.type = 'button';
                edit.addEventListener('click', function () {
                    openScheme(descriptor.id, AJS.I18n.getText("admin.exportschemes.edit.title"));
                });
                var remove = element('button', AJS.I18n.getText("admin.exportschemes.delete"));
                remove.type = 'button';
                remove.addEventListener('click', function () {
                    deleteScheme(descriptor);
                });
                actions.appendChild(edit);
                actions.appendChild(remove);
            });
        });
    }

    function deleteScheme(descriptor) {
        if (!window.confirm(AJS.I18n.getText("admin.exportschemes.delete.confirm") + ' ' + descriptor.name)) {
            return;
        }
        request('DELETE', restUrl + '/export-scheme/' + encodeURIComponent(descriptor.id)).then(function () {
            showMessage(AJS.I18n.getText("admin.exportschemes.deleted"));
            return loadList();
        }).catch(showError);
    }


    function openScheme(id, title) {
        request('GET', restUrl + '/export-scheme/' + encodeURIComponent(id)).then(function (loaded) {
            scheme = loaded;
            if (id === 'INITIAL') {
                scheme.id = '';
                scheme.name = '';
            }
            fillForm(title);
        }).catch(showError);
    }

    function addOption(select, value, text, selected) {
        var option = element('option', text);
        option.value = value;
        option.selected = selected;
        select.appendChild(option);
    }

    function addTextField(parent, name, label, value) {
        var field = element('p');
        var labelElement = element('label', label);
        var input = element('input');
        input.type = 'text';
        input.name = name;
        input.size = 60;
        input.value = value || '';
        labelElement.appendChild(element('br'));
        labelElement.appendChild(input);
        field.appendChild(labelElement);
        parent.appendChild(field);
    }

    function findStrategy(completeKey) {
        return dialogData.pageSelectionStrategies.filter(function (strategy) {
            return strategy.completeKey === completeKey;
        })[0];
    }

    function renderStrategyProperties() {
        var parent = form.querySelector('.scroll-pdf-pss-properties');
        var strategy = findStrategy(form.elements.pageSelectionStrategy.value);
        var values = scheme.pageSelectionStrategy && scheme.pageSelectionStrategy.completeKey === form.elements.pageSelectionStrategy.value
            ? scheme.pageSelectionStrategy.properties || {} : {};
        parent.innerHTML = '';
        (strategy && strategy.properties || []).forEach(function (property) {
            addTextField(parent, 'pss.' + property.name, property.description || property.name, values[property.name]);
        });
    }

    function fillForm(title) {
        var templates = form.elements.templateId;
        var strategies = form.elements.pageSelectionStrategy;
        var templateId = scheme.exporter.templateId;
        var strategyKey = scheme.pageSelectionStrategy ? scheme.pageSelectionStrategy.completeKey : null;

        form.querySelector('.scroll-pdf-form-title').textContent = title;
        form.elements.name.value = scheme.name || '';
        form.elements.description.value = scheme.description || '';

        templates.innerHTML = '';
        dialogData.templates.forEach(function (template) {
            addOption(templates, template.id, template.name, template.id === templateId);
        });
        if (templateId && templates.value !== templateId) {
            addOption(templates, templateId, templateId, true);
        }

        strategies.innerHTML = '';
        dialogData.pageSelectionStrategies.forEach(function (strategy) {
            addOption(strategies, strategy.completeKey, strategy.name, strategy.completeKey === strategyKey);
        });
        renderStrategyProperties();

        PAGE_BUILDER_FLAGS.forEach(function (flag) {
            form.elements[flag].checked = !!(scheme.pageBuilder && scheme.pageBuilder[flag]);
        });
        form.elements.exportAdhocPublishedOnly.checked = !!scheme.exportAdhocPublishedOnly;
        form.querySelector('.scroll-pdf-adhoc').hidden = !dialogData.showAdhocWorkflowsCheckBox;

        var exporterProperties = form.querySelector('.scroll-pdf-exporter-properties');
        exporterProperties.innerHTML = '';
        Object.keys(scheme.exporter.properties || {}).sort().forEach(function (name) {
            addTextField(exporterProperties, 'exporter.' + name, name, scheme.exporter.properties[name]);
        });

        form.hidden = false;
    }

    function readForm() {
        var strategyProperties = {};
        var exporterProperties = {};
        Array.prototype.forEach.call(form.elements, function (input) {
            if (input.name.indexOf('pss.') === 0) {
                strategyProperties[input.name.substring(4)] = input.value;
            } else if (input.name.indexOf('exporter.') === 0) {
                exporterProperties[input.name.substring(9)] = input.value;
            }
        });

        scheme.name = form.elements.name.value;
        scheme.description = form.elements.description.value;
        scheme.exporter.templateId = form.elements.templateId.value;
        scheme.exporter.properties = exporterProperties;
        scheme.pageSelectionStrategy = {completeKey: form.elements.pageSelectionStrategy.value, properties: strategyProperties};
        scheme.pageBuilder = scheme.pageBuilder || {};
        PAGE_BUILDER_FLAGS.forEach(function (flag) {
            scheme.pageBuilder[flag] = form.elements[flag].checked;
        });
        scheme.exportAdhocPublishedOnly = form.elements.exportAdhocPublishedOnly.checked;
    }

    function saveScheme(event) {
        event.preventDefault();
        readForm();
        var saved = scheme.id
            ? request('PUT', restUrl + '/export-scheme/' + encodeURIComponent(scheme.id), scheme)
            : request('POST', restUrl + '/export-scheme?' + query({spaceKey: spaceKey}), scheme);
        saved.then(function () {
            form.hidden = true;
            showMessage(AJS.I18n.getText("admin.exportschemes.saved"));
            return loadList();
        }).catch(showError);
    }


    Promise.all([
        fetch(templateUrl, {credentials: 'same-origin'}).then(function (response) {
            return response.text();
        }),
        request('GET', restUrl + '/export-dialog?' + query({exporterKey: exporterKey, spaceKey: spaceKey}))
    ]).then(function (results) {
        container.innerHTML = results[0];
        dialogData = results[1];
        form = container.querySelector('.scroll-pdf-scheme-form');
        form.addEventListener('submit', saveScheme);
        form.elements.pageSelectionStrategy.addEventListener('change', renderStrategyProperties);
        form.querySelector('.scroll-pdf-cancel').addEventListener('click', function () {
            form.hidden = true;
        });
        container.querySelector('.scroll-pdf-new').addEventListener('click', function () {
            openScheme('INITIAL', AJS.I18n.getText("admin.exportschemes.new.title"));
        });
        return loadList();
    }).catch(function (error) {
        container.textContent = AJS.I18n.getText("admin.common.error") + ' ' + error.message;
    });
})();
