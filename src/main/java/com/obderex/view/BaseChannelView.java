/*
 * Abstract LinearLayout base for a view bound to one Channel controller. The constructor stores
 * the controller, links it back to this view, inflates the subclass's layout into itself and lets
 * the subclass wire its widgets. Name, title and server lookups delegate to the controller.
 * Equality follows the controller, and attachment is tracked by the view's own flag.
 */
package com.obderex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;

/**
 * Base class for the views bound to a Channel controller.
 */
public abstract class BaseChannelView extends LinearLayout {

	/**
	 * Set and cleared in the attach/detach callbacks and returned by the isAttachedToWindow
	 * override.
	 */
	private boolean mIsAttachedToWindow;
	protected Channel mController;
	private int mFlipperId = 0;

	/**
	 * Adds a message to the channel's view.
	 * 
	 * @param message the message to add to the view
	 */
	public abstract void addMessageUI(CharSequence message);
	public abstract void addMessageUI(String message);
	public abstract void clear();
	public abstract void close();

	protected abstract int getLayout();

	public abstract void setupWidgets();

	/**
	 * Two views are equal when both controllers are null or the controllers are equal; hashCode
	 * follows the same rule and gives 0 for null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof BaseChannelView))
			return false;
		BaseChannelView other = (BaseChannelView) o;
		if (mController == null)
			return other.mController == null;
		if (other.mController == null)
			return false;
		return mController.equals(other.mController);
	}

	@Override
	public int hashCode() {
		return mController == null ? 0 : mController.hashCode();
	}

	/**
	 * The cast requires every subclass to be a ChannelView. init calls getLayout and setupWidgets
	 * before subclass field initializers have run.
	 */
	public BaseChannelView(Context context, Channel controller) {
		super(context);
		mController = controller;
		if (mController != null) {
			mController.setAssociatedView((ChannelView) this);
		}
		init();
	}

	/**
	 * Only this method tolerates a null controller; the other delegating getters and setName
	 * dereference it directly.
	 */
	public String getName() {
		return this.getController() != null ? this.getController().getName()
				: "no controller";
	}

	public void setName(String name) {
		this.getController().setName(name);
	}

	public CharSequence getTitle() {
		return this.getController().getName();
	}

	public String getSubtitle() {
		return null;
	}

	public CharSequence getDisplayName() {
		return this.getController().getName();
	}

	private void init() {
		// inflate the subclass's layout into this view
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(this.getLayout(), this);

		// let the subclass set up its widgets
		this.setupWidgets();
	}

	/**
	 * Layout params for children that come from generateLayoutParams are forced to MATCH_PARENT in
	 * both directions.
	 */
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		LayoutParams params = super.generateLayoutParams(p);
		params.height = LayoutParams.MATCH_PARENT;
		params.width = LayoutParams.MATCH_PARENT;
		return params;
	}

	public void setFlipperId(int id) {
		this.mFlipperId = id;
	}

	public int getFlipperId() {
		return mFlipperId;
	}

	public Channel getController() {
		return mController;
	}

	public Server getServer() {
		return this.getController().getServer();
	}

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.mIsAttachedToWindow = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mIsAttachedToWindow = false;
	}

	@Override
	public boolean isAttachedToWindow() {
		return this.mIsAttachedToWindow;
	}
}
