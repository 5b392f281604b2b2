/*
 * Shows a conversation with one destination name by reusing the channel fragment, with the user
 * list disabled and channel modes removed from its actions menu. A send-key action appears only
 * while the server is linked, its blowfish supports ECB mode and no key is stored for that name;
 * choosing it starts a key exchange with the name. Closing removes the conversation from the
 * server by its name.
 */
package com.obderex.fragment;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obderex.R;
import com.obderex.fish.Key;
import com.obderex.irc.ProtectedName;

public class QueryFragment extends ChannelFragment
{
   public static QueryFragment newInstance(int serverId, String destination)
   {
      return (QueryFragment) setFragmentArguments(serverId, destination, new QueryFragment());
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      disableUserList();
   }
   
   @Override
   protected boolean buildActionsMenu(com.actionbarsherlock.view.SubMenu menu) {
      super.buildActionsMenu(menu);
      
      // Remove useless channel mode
      menu.removeItem(R.id.action_channel_modes_manager);
      
      // To create key item
      if (getServer().isLinked() &&
          getServer().getBlowfish().isModeSupported(Key.MODE_ECB) &&
          getServer().getKey(new ProtectedName(getName())) == null)
         menu.add(0, R.id.action_send_key, 0, R.string.action_send_key);
      
      // Reports whether any action is left, so an emptied submenu gives false.
      return (menu.size() != 0);
   }
   
   @Override
   protected boolean onActionsItemSelected(MenuItem item) {
      switch (item.getItemId())
      {
         case R.id.action_send_key:
            ProtectedName dest = new ProtectedName(getName());
            // Once a key is stored for the name, the menu build above stops offering this action.
            getServer().exchangeFiSHKeys(dest);
            return true;

         default:
            return super.onActionsItemSelected(item);
      }
   }

   @Override
   public void close() {
      getServer().removeChannel(new ProtectedName(getName()));
   }
}
