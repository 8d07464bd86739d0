/*
 * Holds the logged-in user's profile and fills it from JSON through UpdateInfo. It is filled
 * either directly by a caller or after GetInfo's asynchronous request returns a reply that passes
 * the API success check.
 */
package cn.solrelix.driverapp;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo
{
    public boolean mHasData=false;
    public String UserName;
    public String RealName;
    public String PhoneNumber;
    public String CityID;
    public String OrderStartTime;
    public String OrderEndTime;
    public String ServiceStartTime;
    public String ServiceEndTime;

    public void GetInfo()
    {
        String url=ApiManager.getUserInfoUrl();
        // Returns immediately; the reply is handled later in the inner task's onPostExecute.
        new ApiTask(url).execute();
    }



    @Override
    public String toString()
    {
        return UserName+","+PhoneNumber+","+CityID+","+OrderStartTime+","+OrderEndTime+","+ServiceStartTime+","+ServiceEndTime;
    }

    public void UpdateInfo(JSONObject obj)
    {
        // Keys are read in order, so a missing key throws part-way, leaving earlier fields updated
        // and mHasData unchanged.
        try
        {
            UserName=obj.getString("UserName");
            RealName=obj.getString("RealName");
            PhoneNumber=obj.getString("PhoneNumber");
            CityID=obj.getString("CityID");
            OrderStartTime=obj.getString("OrderStartTime");
            OrderEndTime=obj.getString("OrderEndTime");
            ServiceStartTime=obj.getString("ServiceStartTime");
            ServiceEndTime=obj.getString("ServiceEndTime");
            mHasData=true;
        }
        catch(Exception e)
        {

        }
    }

    private void checkApiResult(String jsonStr)
    {
        ApiResult result=new ApiResult(jsonStr);
        if(result.isApiSuccess())
        {
            try
            {
                JSONObject obj=result.getContent();
                UpdateInfo(obj);
            }
            catch(JSONException e)
            {

            }
        }
    }

    class ApiTask extends HttpGetTask
    {
        public ApiTask(String url)
        {
            super(url);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A failed request or empty body leaves the current fields as they were.
            if(mHasError||TextUtils.isEmpty(mResult))return;
            checkApiResult(mResult);
        }

        @Override
        protected void onPreExecute()
        {

        }
    }
}
