/*
 * Caches NWS alert data per location, parsed from XML responses, and writes it into views. Update
 * turns alert elements into a bulletin list for one location and stores text bodies by id in a
 * single table shared by all locations. layout then shows each bulletin's name followed by its
 * stored text. updateAlertFlag keeps coloured alert labels for one location at a time. clear
 * empties bulletins and texts but not the alert flags. Every map is keyed by UserLocation, so
 * lookups rely on its equals and hashCode.
 */
package mywx.data.utils;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import mywx.mobile.R;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class NWS
{
    /**
     * Hashtable rejects null keys, so Update with a null location throws inside its try block and
     * is only logged.
     */
    private Hashtable<UserLocation, NWSBulletins> nwsMap = new Hashtable<UserLocation, NWSBulletins>();

    /**
     * The first text stored for an id is kept; later Update calls never replace it until clear
     * runs.
     */
    private Hashtable<String, String> textMap = new Hashtable<String, String>();
    /**
     * Holds at most one location, because updateAlertFlag clears the map before it stores a new
     * non-empty list.
     */
    private HashMap<UserLocation,ArrayList<AlertItem>> alertFlagsMap=new HashMap<UserLocation,ArrayList<AlertItem>>();
    public NWS()
    {
    }

    public boolean containLocation(UserLocation loc)
    {
    	return this.nwsMap.containsKey(loc);
    }
    public boolean containAlertLocationFlag(UserLocation loc)
    {
    	return this.alertFlagsMap.containsKey(loc);
    }
    public ArrayList<AlertItem>  getAlertFlagItem(UserLocation loc)
    {
    	return alertFlagsMap.get(loc);
    }
    public void updateAlertFlag(UserLocation loc,Object o)
    {
    	if(loc!=null)
    	{
    	Document document = (Document) o;
    	
    	try{
    		NodeList nl = document.getElementsByTagName("item");
            if (nl != null) 
            {
            	ArrayList<AlertItem> info=new ArrayList<AlertItem>();
            	for(int i=0;i<nl.getLength();i++)
            	{
            		 Element e=(Element)nl.item(i);
            		 AlertItem item=new AlertItem();
            		 // The colour is parsed as hexadecimal, so "FF0000" gives 16711680. A missing
            		 // or invalid value throws, and the whole update is dropped with nothing
            		 // stored.
            		 item.color=Integer.parseInt(e.getAttribute("color"),16);
            		 item.text=e.getAttribute("name");
            		 info.add(item);
            	
            	}
            	// An empty item list leaves the previous flags in place.
            	if(info.size()>0)
            	{
            		if(alertFlagsMap.size()!=0)
            		{
            		alertFlagsMap.clear();
            		}
            		this.alertFlagsMap.put(loc,info);
            	}
            	
    		}
            }catch(Exception e)
    		{
    			Log.e("exception",String.valueOf(e.getMessage()));
    		} 
    	}
    }
	public boolean showAlertImage(UserLocation loc) 
	{
		if (nwsMap.containsKey(loc)) 
		{
			NWSBulletins nwsb = nwsMap.get(loc);
			if (nwsb != null) 
			{
				// True only when at least one bulletin was parsed for the location, whether or not
				// its text was found.
				int nB = nwsb.bulletins.size();
				if (nB > 0) 
				{
					return true;
				}
			}
		}
		return false;
	}

	public class AlertItem
	{
		public int color=0;
		public String text;
	}
    public class Bulletin
    {
        String description;

        String textid;
        
        String latitude;
        
        String longitude;

        public Bulletin(String description, String textid)
        {
            this.description = description;
            this.textid = textid;
        }
    }

    private class NWSBulletins
    {
        public List<Bulletin> bulletins = new Vector<Bulletin>();
       

        public void Add(Bulletin b)
        {
            bulletins.add(b);
        }
        
        /**
         * Shows only bulletins whose textid has a stored text, each as its name, a newline, then
         * the text; with no bulletins it shows the all-clear string.
         */
        public void Layout(View v)
        {
        	TextView textDisplay = (TextView) v.findViewById(R.id.nwstexts);
        	if(textDisplay != null) 
            {
				String texts = "";
				if (bulletins.size() > 0) 
				{
					texts = "";
				} 
				else 
				{
					texts = v.getContext().getString(R.string.allclear);
				}
				for(Bulletin b : bulletins) 
				{
					if(textMap.containsKey(b.textid)) 
					{
						texts += b.description + "\n";
						texts += textMap.get(b.textid);
					}
				}
				textDisplay.setText(texts);
            }
        }
    }

	public void Update(UserLocation loc, Object o) 
	{
		Document doc = (Document) o;

		NWSBulletins nwsb = new NWSBulletins();
		NodeList nl;

		try 
		{
			nl = doc.getElementsByTagName("alert");

			if (nl != null) 
			{
				for (int i = 0; i < nl.getLength(); i++) 
				{
					Node node = nl.item(i);
					NamedNodeMap nnm = node.getAttributes();
					// name and textid are required; a missing one throws NullPointerException,
					// which aborts the update and stores nothing for this location.
					Bulletin bulletin = new Bulletin(nnm.getNamedItem("name").getNodeValue(), nnm
							.getNamedItem("textid").getNodeValue());
					nwsb.Add(bulletin);
					
					
					Node keyNode = nnm.getNamedItem("key");
					String info = keyNode != null ? keyNode.getNodeValue() : null;
					if(info != null)
					{
						// key is read as "lat,lon". A value with no comma throws
						// ArrayIndexOutOfBoundsException and aborts the whole update.
						String[] splited = info.split(",");
						bulletin.latitude = splited[0];
						bulletin.longitude = splited[1];
					}
				}
			}

			nl = doc.getElementsByTagName("text");

			if (nl != null) 
			{
				for (int i = 0; i < nl.getLength(); i++) 
				{

					Node node = nl.item(i);
					String textid = node.getAttributes().getNamedItem("id").getNodeValue();
					// Only text elements whose first child is CDATA (or text, as the coalescing fetch
					// parser delivers CDATA) are stored. An element with no children throws.
					if (node.getFirstChild() instanceof Text) 
					{
						Text cdata = (Text) node.getFirstChild();
						String text = cdata.getData();
						if (!textMap.containsKey(textid)) 
						{
							textMap.put(textid, text);
						}
					}
				}
			}
			// Stored only after both passes succeed, replacing any earlier bulletins for this
			// location.
			nwsMap.put(loc, nwsb);
		} 
		catch (Exception e) 
		{
			Log.e("exception", String.valueOf(e.getMessage()));
		}
	}

	public void layout(View v, UserLocation loc) 
	{
		if (loc != null) 
		{
			try
			{
				TextView tt = (TextView) v.findViewById(R.id.label);
				
				if(tt != null)
					tt.setText(loc.label);
						
				// With no data for the location, the text view shows the loading string. A layout
				// without nwstexts throws, and the exception is logged.
				if (nwsMap.containsKey(loc))
				{
					nwsMap.get(loc).Layout(v);
				}
				else
				{
					TextView textDisplay = (TextView) v.findViewById(R.id.nwstexts);
					textDisplay.setText(v.getContext().getString(R.string.loading));
				}
			}
			catch(Exception e)
			{
				Log.i("NWS", "layout", e);
			}
		}
	}

    public void clear()
    {
        nwsMap.clear();
        // alertFlagsMap is left as it is.
        textMap.clear();
    }

}
