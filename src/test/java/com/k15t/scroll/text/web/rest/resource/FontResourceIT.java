/*
 * Drives the plug-in's font REST endpoints over HTTP against the shared host that HostTests
 * starts. The first test uploads the same bytes twice, as a multipart form and as a raw body named
 * in the query. It registers the second upload as a font face, finds the face through family,
 * downloads its file and deletes it. The second test checks the refusals for an over-size upload,
 * an anonymous upload and a font file path outside the upload directory. Both tests use the family
 * "IT Sans", so a face left behind by one shows up in the other's null check.
 */
package com.k15t.scroll.text.web.rest.resource;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

import host.HostTests;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Uploads of font files and the font faces made of them, through the started host.
 */
public class FontResourceIT {

    private static final String REST = "/rest/scroll-pdf/1.0";
    /**
     * The bytes need not be a font, since only upload, storage and download are checked; their
     * length, 17, also drives the size-limit test.
     */
    private static final byte[] FONT = "not really a font".getBytes(StandardCharsets.UTF_8);

    @Test
    public void uploadedFilesBecomeFontFacesThatAreListedAndDeleted() throws Exception {
        // The boundary XyZ must match the one in the Content-Type below. The filename carries a
        // folder, which the stored location checked below does not keep, although it keeps the
        // .ttf extension.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"qqfile\"; filename=\"fonts/it.ttf\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + new String(FONT, StandardCharsets.UTF_8) + "\r\n--XyZ--\r\n";
        // Uploaded as the non-admin user, so plain users must be allowed to upload.
        JsonNode upload = HostTests.json(HostTests.request("user", "POST", REST + "/fileupload", "multipart/form-data; boundary=XyZ",
                multipart.getBytes(StandardCharsets.UTF_8), 200));
        assertEquals("com.k15t.scroll.core.io.TempFileResource", upload.get("type").getTextValue());
        assertTrue(upload.toString(), upload.get("location").getTextValue().matches("scroll_file_upload_\\d+\\.ttf"));
        // The second upload form: the raw body, with its file name in the qqfile query parameter.
        String otf = HostTests.json(HostTests.request("admin", "POST", REST + "/fileupload?qqfile=it.otf", "application/octet-stream",
                FONT, 200)).get("location").getTextValue();
        assertTrue(otf, otf.matches("scroll_file_upload_\\d+\\.otf"));

        // The location returned by the upload becomes the face's fontFileUrl, which ties the
        // stored file to the face.
        HostTests.request("admin", "POST", REST + "/font", "{\"fontFamilyName\":\"IT Sans\",\"fontStyle\":\"italic\","
                + "\"fontWeight\":\"bold\",\"fontFileUrl\":\"" + otf + "\"}", 200);
        JsonNode face = family("IT Sans").get("fontFaces").get(0);
        assertEquals("italic", face.get("fontStyle").getTextValue());
        String fontFileUrl = face.get("fontFileUrl").getTextValue();
        // The listed URL is absolute, while request prepends the base URL itself, so only the path
        // is kept.
        String download = fontFileUrl.substring(HostTests.host().getBaseUrl().length());
        assertEquals(new String(FONT, StandardCharsets.UTF_8), HostTests.request("admin", "GET", download, null, 200));

        // A face is identified by family, style and weight; "+" encodes the space in "IT Sans".
        HostTests.request("admin", "DELETE", REST + "/font?fontFamily=IT+Sans&fontStyle=italic&fontWeight=bold", null, 200);
        assertEquals(null, family("IT Sans"));
        // The 404 shows that deleting the face also removes its stored file.
        HostTests.request("admin", "GET", download, null, 404);
    }

    @Test
    public void uploadsAboveTheAttachmentSizeLimitAndFontFilesOutsideTheTempDirectoryAreRefused() throws Exception {
        // The host's global settings object is changed in place, so the finally block must restore
        // the limit for later tests.
        Settings settings = HostTests.host().getHostContext().getBean(SettingsManager.class).getGlobalSettings();
        long maxSize = settings.getAttachmentMaxSize();
        // A limit of 16 bytes, one below the 17-byte body, so the upload is just too large.
        settings.setAttachmentMaxSize(FONT.length - 1);
        try {
            String refused = HostTests.request("admin", "POST", REST + "/fileupload?qqfile=it.ttf", "application/octet-stream", FONT, 400);
            // A 16-byte limit shows as 0 in the message, which states the limit in whole
            // megabytes.
            assertEquals("The file is too large. The maximum size is 0 MB.", HostTests.json(refused).get("message").getTextValue());
        } finally {
            settings.setAttachmentMaxSize(maxSize);
        }
        // Without credentials the upload is refused with 401 before any size or type handling.
        HostTests.request(null, "POST", REST + "/fileupload?qqfile=it.ttf", "application/octet-stream", FONT, 401);
        // A fontFileUrl that climbs out of the upload directory gets a 500, and the check below
        // shows that no face was saved.
        HostTests.request("admin", "POST", REST + "/font", "{\"fontFamilyName\":\"IT Sans\",\"fontStyle\":\"normal\","
                + "\"fontWeight\":\"normal\",\"fontFileUrl\":\"../it.ttf\"}", 500);
        assertEquals(null, family("IT Sans"));
    }

    /**
     * Returns the first listed family with that exact name, or null when none matches.
     */
    private static JsonNode family(String name) throws Exception {
        for (JsonNode family : HostTests.json(HostTests.request("user", "GET", REST + "/font", null, 200))) {
            if (name.equals(family.get("fontFamilyName").getTextValue())) {
                return family;
            }
        }
        return null;
    }
}
