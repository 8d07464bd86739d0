/*
 * Holds one message parsed from a JSON object, each field keeping its empty or false default when
 * parsing stops early.
 */
package cn.solrelix.driverapp;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageEntity 
{
	public String MessageID = "";
	public String Title = "";
	public String Message = "";
    public boolean IsRead = false;
	public String CreateTime = ""; 
	public String CreateUserName = "";
	
	public MessageEntity(JSONObject json)
	{
        // Keys are read in order and the first missing one ends parsing, e.g. no CreateTime leaves
        // CreateTime, CreateUserName and IsRead at their defaults.
        try 
        {
			MessageID = json.getString("MessageID");
			Title = json.getString("Title");
			Message = json.getString("Message");
		    CreateTime = json.getString("CreateTime");
		    CreateUserName = json.getString("CreateUserName");
            IsRead = json.getBoolean("IsRead");
		} 
        catch (JSONException e) 
        {
			
		}
		
	}
 
}
