/*
 * The REST calls of the plug-in's screens, loaded before each screen's script as a resource of the screen's
 * web-resource. ScrollPdfRest.request sends a request with the page's credentials and gives the JSON of the
 * answer (null for an empty one), or fails with the answer's message or status. The body is sent as JSON,
 * or as it is where a content type is given (an uploaded file), then with the token header that lets such
 * a body pass the host's XSRF check.
 */
var ScrollPdfRest = {

    request: function (method, url, body, contentType) {
        var headers = {'Accept': 'application/json', 'Content-Type': contentType || 'application/json'};
        if (contentType) {
            headers['X-Atlassian-Token'] = 'no-check';
        }
        return fetch(url, {
            method: method,
            credentials: 'same-origin',
            headers: headers,
            body: contentType ? body : body ? JSON.stringify(body) : undefined
        }).then(function (response) {
            return response.text().then(function (text) {
                var data = text ? JSON.parse(text) : null;
                if (!response.ok) {
                    throw new Error((data && data.message) || response.status + ' ' + response.statusText);
                }
                return data;
            });
        });
    }
};
