/*
 * Requests a filtered, paged list of users and, on success, passes every returned user to the
 * database with the flag set to true. The page, page size, filters and unread flag are fixed at
 * construction and go into the URL unchanged each time it is built.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.UsersResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class EventListRequest extends HttpsGetRequest {

	private final int page;
	private final int pageSize;
	private final String[] filters;
	private final Boolean unreadOnly;
	private String url = "";

	@Override
	UsersResponse parseStream(InputStream stream) throws Exception {
		return parseEvents(stream);
	}

	public EventListRequest(int page, int pageSize, String[] filters, Boolean unreadOnly) {
		super(UsersResponse.class);
		this.page = page;
		this.pageSize = pageSize;
		this.filters = filters;
		this.unreadOnly = unreadOnly;
	}

	public EventListRequest() {
		// The no-argument form passes page 0, page size 0 and null for both filters and the unread
		// flag; ApiUrls decides what those values mean in the URL.
		this(0, 0, null, null);
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}


	@Override
	String url() {
		url = ApiUrls.filteredUsersUrl(page, pageSize, filters, unreadOnly);
		return url;
	}

	UsersResponse parseEvents(InputStream stream) throws Exception {
		String text = readText(stream);
		UsersResponse response = new UsersResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleEvents(((UsersResponse) result));
	}

	protected void handleEvents(UsersResponse result) {
        // The users list is passed on as returned, with no null or empty check, unlike handlers
        // here that skip empty results.
        UBIApplication.getDatabase().saveUsers(result.getUsers(), true);
	}


}
