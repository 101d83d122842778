package com.privinor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.privinor.livetv2.R;

/**
 * Shows two buttons that each start an activity through an implicit action string, one to open
 * live playback and one to go back.
 */
public class liveActivity extends Activity{
	
	private Button m_liveButton = null;
	private Button m_backButton = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.live);
		
		m_liveButton = (Button)findViewById(R.id.btn_live);
		m_backButton = (Button)findViewById(R.id.btn_back);
		
		
		
		// Neither listener finishes this activity, so it stays beneath whatever activity the
		// action opens.
		m_liveButton.setOnClickListener(new Button.OnClickListener(){     				
			public void onClick(View paramView)
      	    { 
				Intent intent = new Intent("com.VST.V1.ACTION.startLive");
				startActivity(intent);
				

			}
		});
		m_backButton.setOnClickListener(new Button.OnClickListener(){     				
			public void onClick(View paramView)
      	    { 
				Intent intent = new Intent("com.vst.v1.live.ACTION_LIVE_BACK");
				startActivity(intent);				
			}
		});
	
	}
}
