/*
 * Template dialog: lists, uploads and deletes the font faces templates use. A font file is first
 * uploaded to the temp folder (/fileupload), then stored as a font face (/font). Served through the
 * plugin-info and js-i18n transformers, after rest.js.
 */
(function () {
    'use strict';

    var container = document.getElementById('scroll-pdf-template-dialog');
    var contextPath = container.getAttribute('data-context-path');
    var restUrl = contextPath + '/rest/SCROLL-SHORT-PLUGIN-KEY/1.0';
    var form = container.querySelector('.scroll-pdf-font-form');
    var request = ScrollPdfRest.request;


    function showMessage(text) {
        container.querySelector('.scroll-pdf-message').textContent = text;
    }

    function showError(error) {
        showMessage(AJS.I18n.getText("admin.common.error") + ' ' + error.message);
    }


    function loadFonts() {
        return request('GET', restUrl + '/font').then(function (families) {
            var body = container.querySelector('.scroll-pdf-fonts tbody');
            body.innerHTML = '';
            families.forEach(function (family) {
                (family.fontFaces || []).forEach(function (face) {
                    var row = body.insertRow();
                    row.insertCell().textContent = family.fontFamilyName;
                    row.insertCell().textContent = face.fontStyle;
                    row.insertCell().textContent = face.fontWeight;
                    var remove = document.createElement('button');
                    remove.type = 'button';
                    remove.textContent = AJS.I18n.getText("templates.dialog.font.delete");
                    remove.addEventListener('click', function () {
                        deleteFont(family.fontFamilyName, face);
                    });
                    row.insertCell().appendChild(remove);
                });
            });
        });
    }

    function deleteFont(familyName, face) {
        var url = restUrl + '/font?fontFamily=' + encodeURIComponent(familyName)
            + '&fontStyle=' + encodeURIComponent(face.fontStyle) + '&fontWeight=' + encodeURIComponent(face.fontWeight);
        request('DELETE', url).then(function () {
            showMessage(AJS.I18n.getText("templates.dialog.font.deleted"));
            return loadFonts();
        }).catch(showError);
    }

    function uploadFont(event) {
        event.preventDefault();
        var file = form.elements.file.files[0];
        request('POST', restUrl + '/fileupload?qqfile=' + encodeURIComponent(file.name), file, 'application/octet-stream')
            .then(function (uploaded) {
                return request('POST', restUrl + '/font', {
                    fontFamilyName: form.elements.fontFamilyName.value,
                    fontStyle: form.elements.fontStyle.value,
                    fontWeight: form.elements.fontWeight.value,
                    fontFileUrl: uploaded.location
                });
            }).then(function () {
                form.reset();
                showMessage(AJS.I18n.getText("templates.dialog.font.saved"));
                return loadFonts();
            }).catch(showError);
    }


    form.addEventListener('submit', uploadFont);
    loadFonts().catch(showError);
})();
