/*
 * Shows a server's own message view in the channel layout, with the server itself as the
 * controller, and hides the text editor and user list. Its actions menu offers quick connect while
 * the server is neither linked nor connecting. It strips channel-only items from the parent's menu
 * and drops invite unless connected. A server can be closed only while unlinked and while the
 * service holds more than one server, so at least one remains.
 */
package com.obderex.fragment;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.Service;

public class ServerFragment extends ChannelFragment
{
   public static ServerFragment newInstance(int serverId)
   {
      // Destination is null because the controller is found by server id alone.
      return (ServerFragment) setFragmentArguments(serverId, null, new ServerFragment());
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Remove undesired view
      View editor = view.findViewById(R.id.fragment_channel_text_editor);
      // findViewById returns null when the view is absent, so the check avoids a crash.
      if (editor != null)
         editor.setVisibility(View.GONE);

      disableUserList();
   }
   
   @Override
   public int getLayout() {
      return R.layout.fragment_channel;
   }
   
   @Override
   protected Channel retrieveControllerFromService(Service service, int serverId, String name) {
      // The name is ignored; the server object is returned as the Channel controller.
      return service.getServer(serverId);
   }
   
   @Override
   public void close() {
      // A linked server is left in place, matching the rule in canBeClosed.
      if (!getController().isLinked())
         getServer().getService().removeServer(getServer().getId());
   }

   @Override
   public boolean canBeClosed() {
      return !getController().isLinked() && getServer().getService().getServerCount() > 1;
   }
   
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      
      // Remove useless temporary item
      menu.removeItem(R.id.action_user_list);
   }
   
   @Override
   protected boolean buildActionsMenu(com.actionbarsherlock.view.SubMenu menu) {
      // Remove or add server specific menu item
      if (!getServer().isLinked() && !getServer().isConnecting())
         menu.add(0, R.id.action_quick_connect, 0, R.string.action_quick_connect);
      
      // Channel-only items are stripped only when the parent reports actions present.
      if (super.buildActionsMenu(menu))
      {
         menu.removeItem(R.id.action_edit_topic);
         menu.removeItem(R.id.action_channel_modes_manager);
         menu.removeItem(R.id.action_user_mode);
         
         // Remove option no supported without connected status
         if (!getServer().isConnected())
            menu.removeItem(R.id.action_invite);
      }

      // Quick connect alone is enough to keep the menu non-empty.
      return (menu.size() != 0);
   }
   
   @Override
   protected boolean onActionsItemSelected(MenuItem item) {
      switch (item.getItemId())
      {
         case R.id.action_quick_connect:
            getServer().connect(true);
            return true;

         default:
            return super.onActionsItemSelected(item);
      }
   }
}
