/*
 * Returns the chosen server with RESULT_OK, and backing out leaves the result canceled. Slot 0 of
 * both arrays is skipped: with section 2 the list shows sectionName[1] and sectionName[2], and row
 * position p maps back to index p + 1.
 */
package com.alterio.lovedance;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * 选择服务器:列出 sectionName[1..section],返回选中的 sectionIp 和名字.
 */
public class SelectServerActivity extends ListActivity {
	private String[] sectionIp;
	private String[] sectionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		sectionIp = b.getStringArray("sectionIp");
		sectionName = b.getStringArray("sectionName");
		// sectionName needs at least section + 1 entries; copyOfRange pads with null past its end.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				Arrays.copyOfRange(sectionName, 1, b.getInt("section") + 1)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("serverIp", sectionIp[position + 1]);
		data.putExtra("serverName", sectionName[position + 1]);
		setResult(RESULT_OK, data);
		finish();
	}
}
