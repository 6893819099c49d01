/*
 * Turns a place search string into a list of locations by fetching an XML response and parsing its
 * match elements. getMatches sends the request and blocks on this object's monitor until
 * onFetchSuccess or onFetchError notifies it. The success path parses the stream with XMLHandler
 * and fills searchResultsItems, which getMatches then returns. The same list object is cleared and
 * reused on every call, so a caller holding an earlier result sees it change.
 */
package mywx.data.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mywx.mobile.ChooseLocationActivity;
import mywx.mobile.R;
import mywx.utils.FetchRequest;
import mywx.utils.NumberUtils;
import mywx.utils.UserLocation;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A match provider for searching for WCI places.
 */
public class WCISearchMatchProvider
implements ChooseLocationActivity.ISearchMatchProvider, FetchRequest.FetchClient {

	private ArrayList<UserLocation> searchResultsItems = new ArrayList<UserLocation>();
	private MyWxMobileApp gAppInstance;

	WCISearchMatchProvider(MyWxMobileApp instance) {
		this.gAppInstance = instance;
	}

	@Override
	public ArrayList<UserLocation> getMatches(Context c,
			String sMatch,
			int maxResults) {
		try {
			searchResultsItems.clear();

				// Example: "New York" is encoded as "New+York" and appended directly to the search
				// service URL.
				String encodedMatch = URLEncoder.encode(sMatch, "UTF-8");
				String url = c.getString(R.string.URL_search_service);
			// Block until the fetch reports success or error
			synchronized (this) {
				// The response type and context 0 must match the cases in onFetchSuccess, or the
				// results are never parsed.
				gAppInstance.fetchAgent.execute(new FetchRequest(url+encodedMatch,
						FetchRequest.LOCAL_XML_RESPONSE, 0, null, this,gAppInstance.token));
				// wait releases the lock, which lets the fetch callbacks enter their synchronized
				// blocks and notify. If interrupted, it returns whatever results are present.
				this.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The list is empty after an encoding error, a fetch error or a parse failure.
		return searchResultsItems;
	}

	@Override
	public void onFetchError(FetchRequest request, String errorReport) {
		synchronized (this) {
			this.notify();
		}
	}


	@Override
	public void onFetchSuccess(FetchRequest request, Object response) {
		switch (request.getResponseType()) {
		case FetchRequest.LOCAL_XML_RESPONSE:
			switch (request.getContext()) {
			//Search Place
			case 0:
				InputStream in = (InputStream)response;

				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLHandler xmlhandler = new XMLHandler();
					sp.parse(in, xmlhandler);
					HashMap<String, UserLocation> searchResults = xmlhandler.getMatches();
					// Results come from a map keyed by label. Matches that share a label collapse
					// to the last one, and the order follows the map rather than the response.
					for (Iterator<String> i = searchResults.keySet().iterator(); i.hasNext();) {

						String label = i.next();
						searchResultsItems.add(searchResults.get(label));
					}
				} catch (Exception e) {
					// A parse error, including a non-numeric lat or lon, is only logged. Nothing
					// is added, because results are copied only after parsing ends.
					Log.e("matchprovider",String.valueOf(e.getMessage()));
				}
				break;
			}
			break;
		}
		synchronized (this) {
			this.notify();
		}
	}

	private class XMLHandler extends DefaultHandler 
	{
		private DecimalFormat decfmt = NumberUtils.defaultFormat();
		private String label;
		private String latitude;
		private String longtitude;
		private HashMap<String, UserLocation> mMatches = new HashMap<String, UserLocation>();

		@SuppressWarnings("unused")
		public XMLHandler() {}

		// External entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}

		@Override 
		public void endElement(String uri, String localName, String name) throws SAXException 
		{
			super.endElement(uri, localName, name);
			// Uses the attributes saved by the latest match start tag; a match with no label is
			// stored under a null key.
			if (localName.equals("match")) {
				mMatches.put(label, new UserLocation(label,latitude,longtitude));
			}
		}

		@Override 
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
		{
			super.startElement(uri, localName, name, attributes);

			if (localName.equals("match")) {
				label = attributes.getValue("label");
				latitude = attributes.getValue("lat");
				longtitude = attributes.getValue("lon");
				// Coordinates are reformatted through the shared number format, so the stored
				// strings follow that format rather than the raw attribute text.
				if (latitude != null) latitude = decfmt.format(Double.valueOf(latitude));
				if (longtitude != null) longtitude = decfmt.format(Double.valueOf(longtitude));
			} else if (localName.equals("location-match")) {
				// A location-match element starts a fresh result set, dropping any matches seen
				// before it.
				mMatches.clear();
			}
		}

		public HashMap<String, UserLocation> getMatches() { return mMatches; }
	}

	/**
	 * Example: "Springfield IL" yields "IL". A selection of only spaces splits into nothing and is
	 * returned as given.
	 */
	public String convertSelection(String selection) {
		// Returns the last space-separated word of the selection
		
		String[] pieces = selection.split(" ");

		if (pieces.length > 0) {
			selection = pieces[pieces.length - 1];
		}
		return selection;
	}
}
