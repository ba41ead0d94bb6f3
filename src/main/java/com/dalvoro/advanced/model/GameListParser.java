/*
 * Turns the "game" array of a JSON string into a list of GameInfo, one per element in order,
 * filling the id, name, size, score, download url, icon and file name. Any JSONException or
 * NullPointerException, including one from a missing key, yields null rather than a partial list.
 */
package com.dalvoro.advanced.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListParser {

    public static ArrayList<GameInfo> parseGames(String jsonData) {
        try {
            JSONObject obj = new JSONObject(jsonData);
            JSONArray data = obj.getJSONArray("game");
            if (data == null) {
                return null;
            }
            ArrayList<GameInfo> games = new ArrayList<GameInfo>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                GameInfo game = new GameInfo();
                game.setId(item.getInt("id"));
                game.setName(item.getString("name"));
                game.setSize(item.getLong("size"));
                game.setScore(item.getLong("score"));
                game.setDownUrl(item.getString("down_url"));
                game.setIcon(item.getString("icon"));
                // The file name is the string form of the "id" value, so RomListAdapter looks for
                // the rom at roms/<id>.zip.
                game.setFileName(item.getString("id"));
                games.add(game);
            }
            return games;
        } catch (JSONException e) {
        }catch (NullPointerException ex){

        }
        return null;
    }
}
