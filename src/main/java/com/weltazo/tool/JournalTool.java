/*
 * Builds a plain-text report of stored post records and writes it to JournalLog.txt. startJournal
 * resets state and then, for each stored app id, sorts that id's records by send status and counts
 * them by their "event" name, appending lines to the write buffer. journalToLocal saves the
 * buffer, so it must follow startJournal. Seen events are tallied in haveEvent and removed from
 * noEvent, which starts as the configured event list, giving the integrated and missing events.
 */
package com.weltazo.tool;

import android.content.Context;

import com.weltazo.constant.Constant;
import com.weltazo.constant.VariableConfig;
import com.weltazo.database.dao.AppIdDAO;
import com.weltazo.database.dao.PostDataDAO;
import com.weltazo.database.table.AppIdTable;
import com.weltazo.database.table.PostDateTable;
import com.weltazo.em.SendType;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalTool {
    private String Tag = JournalTool.class.getSimpleName();
    /**
     * haveEvent holds objects {event, number}, and noEvent holds names not yet seen. Neither is
     * cleared between app ids, so each app id's event lines include events counted for earlier
     * ids.
     */
    private ArrayList<String> noEvent;
    private ArrayList<PostDateTable> fail;
    private ArrayList<JSONObject> haveEvent;
    private ArrayList<PostDateTable> succees;
    private ArrayList<PostDateTable> wait;
    private Context context;
    private boolean isAppend;
    /**
     * The whole report, one line per addWrite call.
     */
    private String write = "";

    public JournalTool(Context context, boolean isAppend) {
        this.context = context;
        this.isAppend = isAppend;
        initData();
    }

    private void initData() {
        haveEvent = new ArrayList();
        // A copy of VariableConfig.events, so setThring's removals leave that shared list whole.
        noEvent = new ArrayList(VariableConfig.events);
        fail = new ArrayList();
        succees = new ArrayList();
        wait = new ArrayList();
        write = "";
    }

    public void startJournal() {
        // Resets the lists and buffer so a second call on the same instance does not repeat the
        // earlier report.
        initData();
        setSDKVersion();
        ArrayList appIds = AppIdDAO.getAll(context);
        setWriteAppid(appIds);
        // This total covers every app id, while the per-id sections below count only their own
        // records.
        addWrite("本次统计数据总条数为：" + PostDataDAO.getAll(context).size() + " 条");
        addWrite("本次统计清理状态为：" + Constant.isDebug + "true为不清理数据不清理表，false为1000条清理数据200000清理表");
        Iterator it = appIds.iterator();
        while (it.hasNext()) {
            AppIdTable appIdTable = (AppIdTable) it.next();
            // Adds a blank line before each section, because addWrite appends its own newline
            // after the "\n".
            addWrite("\n");
            addWrite("根据APPID统计细则");
            addWrite(appIdTable.getAppid() + ":");
            setReslut(PostDataDAO.getAllByGameAppID(context, appIdTable.getAppid()));
        }
    }

    private void setReslut(ArrayList<PostDateTable> datas) {
        // Null and empty results print different messages, and only a non-empty list is sorted and
        // counted.
        if (datas == null) {
            addWrite("数据为null");
        } else if (datas.size() == 0) {
            addWrite("数据为条数为0");
        } else {
            addWrite("本次统计数据条数为：" + datas.size());
            setSendStatu(datas);
        }
    }

    private void setWriteAppid(ArrayList<AppIdTable> datas) {
        String appIdText = "";
        Iterator it = datas.iterator();
        while (it.hasNext()) {
            appIdText = appIdText + "  " + ((AppIdTable) it.next()).getAppid();
        }
        addWrite("本次统计数据APPID为：" + appIdText);
    }

    private void setSendStatu(ArrayList<PostDateTable> datas) {
        // The status lists are cleared per app id, so the success, failure and waiting counts
        // cover only the current id.
        fail.clear();
        succees.clear();
        wait.clear();
        Iterator it = datas.iterator();
        while (it.hasNext()) {
            PostDateTable postDateTable = (PostDateTable) it.next();
            if (postDateTable.sendType == SendType.FAIL) {
                fail.add(postDateTable);
            } else if (postDateTable.sendType == SendType.SUCCESSS) {
                succees.add(postDateTable);
            } else if (postDateTable.sendType == SendType.WAIT) {
                wait.add(postDateTable);
            }
            // Records with any other send type go into no status list but are still counted by
            // event.
            setThring(postDateTable);
        }
        addWrite("本次截止成功： " + succees.size() + "条");
        addWrite("本次截止失败： " + fail.size() + "条");
        addWrite("还有： " + wait.size() + "条未发送（PS：详情将最后打印）");
        addWrite("接入事件有:");
        addWrite(chanArrToStHas(haveEvent));
        addWrite("未接入事件有:");
        addWrite(chanArrToSt(noEvent));
    }

    public void journalToLocal() {
        HandleFile.saveDataLocal(context, write, "JournalLog.txt", isAppend);
    }

    private String chanArrToSt(ArrayList<String> datas) {
        Iterator it;
        String result = "";
        // An empty list prints the same fixed message as chanArrToStHas; otherwise each name is
        // followed by " | ".
        if (datas.size() == 0) {
            result = "没有发现接入事件，请检查";
        } else {
            it = datas.iterator();
            while (it.hasNext()) {
                result = result + ((String) it.next()) + " | ";
            }
        }
        return result;
    }

    private String chanArrToStHas(ArrayList<JSONObject> datas) {
        Iterator it;
        String result = "";
        if (datas.size() == 0) {
            result = "没有发现接入事件，请检查";
        } else {
            it = datas.iterator();
            while (it.hasNext()) {
                JSONObject eventJson = (JSONObject) it.next();
                try {
                    // Produces entries like login(3)|pay(1)|. An entry that cannot be read is
                    // printed and left out.
                    result = result + eventJson.getString("event") + "(" + eventJson.getInt("number") + ")|";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void setThring(PostDateTable postDateTable) {
        try {
            // Linear search by name: the first record of an event adds {event, number 1}, and
            // later ones increment number. Example: records login, login, pay give login(2) and
            // pay(1). Data that is not JSON or lacks "event" is printed and skipped.
            String event = new JSONObject(postDateTable.getData()).getString("event");
            boolean isHave = false;
            JSONObject newEvent = new JSONObject();
            int i = 0;
            while (i < haveEvent.size()) {
                if (haveEvent.get(i).getString("event").equals(event)) {
                    haveEvent.get(i).put("number", haveEvent.get(i).getInt("number") + 1);
                    isHave = true;
                    break;
                }
                i++;
            }
            if (!isHave) {
                newEvent.put("event", event);
                newEvent.put("number", 1);
                haveEvent.add(newEvent);
                // Removes only the first equal name; a name not in the configured list is ignored.
                noEvent.remove(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSDKVersion() {
        addWrite("sdkVersion: 4.0.4");
        addWrite("time: " + DeviceUtil.getOffsetTime());
    }

    public void addWrite(String param) {
        // Each call appends one line, so the text builds up in call order.
        this.write += param + "\n";
    }
}
