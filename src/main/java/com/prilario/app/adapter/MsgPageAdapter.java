/*
 * Holds three message fragments created along with the adapter and passes them to the inherited
 * tab list in a fixed order: private chat, notifications, then praise. The same instances stay in
 * fields, so a later refresh reaches the private chat fragment that was added as a tab.
 */
package com.prilario.app.adapter;

import android.support.v4.app.FragmentActivity;

import com.prilario.app.adapter.base.BasePageAdapter;
import com.prilario.app.entity.CategorysEntity;
import com.prilario.app.fragment.MessageNotificationFragment;
import com.prilario.app.fragment.MessagePraiseFragment;
import com.prilario.app.fragment.MessageWhisperFragment;

import java.util.List;

public class MsgPageAdapter extends BasePageAdapter {

	private MessageWhisperFragment	messageWhisperFragment		= new MessageWhisperFragment();
	private MessageNotificationFragment	messageNotificationFragment	= new MessageNotificationFragment();
	private MessagePraiseFragment	messagePraiseFragment		= new MessagePraiseFragment();


	public MsgPageAdapter( FragmentActivity activity ) {
		super( activity );
	}
	
	/**
	 * Both inherited addFragment hooks are empty here, so tabs come only from addMsgFragment.
	 */
	@Override
	public void addFragment( List< CategorysEntity > mList, List< Object > listObject ) {
	}
	
	@Override
	public void addFragment( List< Object > listObject ) {
	}

	/**
	 * 增加
	 */
	public void addMsgFragment() 
	{
		addTab( messageWhisperFragment );
		addTab( messageNotificationFragment );
		addTab( messagePraiseFragment );
	}

	/**
	 * 更新私聊列表
	 */
	public void updateAllFragment() 
	{
		messageWhisperFragment.updateList();
	}
}
