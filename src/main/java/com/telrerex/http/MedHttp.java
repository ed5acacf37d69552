/*
 * Calls server actions to list, add, change and delete medicine records and to upload a photo.
 * Each JSON-style request appends single-quoted fields to the inherited headJson prefix and ends
 * with a closing brace. It sends that text as one "req" form parameter together with the params
 * from getModelParams, then reads the reply stream into a string. Replies become a CodeMsg, or for
 * listing are appended to a Med list the caller supplies. Each request method catches any
 * exception, prints it and returns null, so callers must treat null as a failed request.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Med;
import com.telrerex.service.HttpPost;
import com.telrerex.util.Loggers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedHttp extends SupperHttp {
    private final String request_action = "addMed.action";

    public MedHttp() {
    }

    /**
     * Sends the user name to getMed.action and appends the returned Med objects to mList, which is
     * also the list returned, so existing entries stay in front of the new ones.
     */
    public ArrayList<Med> getMed(ArrayList<Med> mList, String name) {

        // The request string ends with the closing brace, so headJson must hold the opening part
        // of the object with no closing brace of its own.
        String inputJson = headJson + ",'userName':" + quote(name) + "}";
        List<NameValuePair> params = getModelParams();
        BasicNameValuePair param = new BasicNameValuePair("req", inputJson);
        params.add(param);
        try {
            String url = urlStr + "getMed.action";
            InputStream inputStream = getInputStream(url, params);
            String jsonStr = ConvertStream2Json(inputStream);
            if (isDebug) {
                Loggers.i("getMed------=", jsonStr + "");
            }
            // Parse errors are caught inside pareMedsFromJson, so a malformed reply still returns
            // mList, and null here means only that sending or reading failed.
            return pareMedsFromJson(mList, jsonStr);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Sends every editable field plus medId, which tells the server which existing record to
     * overwrite.
     */
    public CodeMsg modMed(Med med, String userName) {
        String inputJson = headJson + ",'name':" + quote(med.getName()) + ",'pic':" + quote(med.getPic()) + ",'userName':"
                + quote(userName) + ",'medId':" + quote(med.getMedId()) + ",'dose':" + quote(med.getDose()) + ",'validate':"
                + quote(med.getValidate()) + "}";
        List<NameValuePair> params = getModelParams();
        BasicNameValuePair param = new BasicNameValuePair("req", inputJson);
        params.add(param);
        try {
            String url = urlStr + "modMed.action";
            InputStream inputStream = getInputStream(url, params);
            String jsonStr = ConvertStream2Json(inputStream);
            if (isDebug) {
                Loggers.i("modMed------=", jsonStr + "");
            }
            return pareResultCodeMsgFromJson(jsonStr);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Only userName and the record's medId are sent, so the other fields of med have no effect on
     * the delete.
     */
    public CodeMsg deleteMed(Med med, String userName) {
        String inputJson = headJson + ",'userName':" + quote(userName) + ",'medId':" + quote(med.getMedId()) + "}";
        List<NameValuePair> params = getModelParams();
        BasicNameValuePair param = new BasicNameValuePair("req", inputJson);
        params.add(param);
        try {
            String url = urlStr + "deleteMed.action";
            InputStream inputStream = getInputStream(url, params);
            String jsonStr = ConvertStream2Json(inputStream);
            if (isDebug) {
                Loggers.i("deleteMed------=", jsonStr + "");
            }
            return pareResultCodeMsgFromJson(jsonStr);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Posts the file through HttpPost with a fixed sWidth and sHeight of 100, passing mhttp and
     * the file to send, which produces the CodeMsg.
     */
    public CodeMsg uploadPhoto(MedHttp mhttp, File file) {
        HttpPost post = null;
        try {
            post = new HttpPost(urlStr + "upFile.action");
            String inputJson = headJson + ",'sWidth':'100','sHeight':'100'}";
            post.addTextParameter("req", inputJson);
            post.addFileParameter("file", file.getAbsolutePath());
            return post.send(mhttp, file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (post != null) {
                if (post.conn != null) {
                    post.conn.disconnect();
                }
                if (post.ds != null) {
                    try {
                        post.ds.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    post.ds = null;
                }
            }

        }
        return null;
    }


    /**
     * Sends the same fields as modMed except medId.
     */
    public CodeMsg addMed(Med med, String userName) {

        String inputJson = headJson + ",'name':" + quote(med.getName()) + ",'pic':" + quote(med.getPic()) + ",'userName':"
                + quote(userName) + ",'dose':" + quote(med.getDose()) + ",'validate':" + quote(med.getValidate()) + "}";
        List<NameValuePair> params = getModelParams();
        BasicNameValuePair param = new BasicNameValuePair("req", inputJson);
        params.add(param);
        try {
            String url = urlStr + "addMed.action";
            InputStream inputStream = getInputStream(url, params);
            String jsonStr = ConvertStream2Json(inputStream);
            if (isDebug) {
                Loggers.i("addMed------=", jsonStr + "");
            }
            return pareResultCodeMsgFromJson(jsonStr);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Expects a top-level object with a "meds" array and maps each element onto Med with Gson
     * after turning it back into text. For example, the reply {"meds":[{...},{...}]} with an empty
     * mList returns a list of size 2. A missing "meds" key makes org.json throw JSONException,
     * which is caught, and mList comes back unchanged.
     */
    public ArrayList<Med> pareMedsFromJson(ArrayList<Med> mList, String jsonData) {

        try {
            JSONArray meds = new JSONObject(jsonData).getJSONArray("meds");
            // An empty array skips the loop and reaches the same return of mList below.
            if (meds != null && meds.length() > 0) {
                Gson gson = new Gson();
                for (int j = 0; j < meds.length(); j++) {
                    Med med = gson.fromJson(meds.get(j).toString(), Med.class);
                    if (isDebug) {
                        // The size in the log tag is taken before this element is added, so it
                        // counts the records already in the list.
                        Loggers.i("pareVideoListFromJson--user=" + mList.size(), med.getName() + "=" + med.getMedId());
                    }
                    mList.add(med);
                }
                return mList;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return mList;
    }
}
