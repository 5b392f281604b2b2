package com.obderex.parser.irc.dcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.obderex.dcc.RequestData;
import com.obderex.dcc.RequestManager;
import com.obderex.dcc.TaskData;
import com.obderex.dcc.TaskManager;
import com.obderex.dcc.Utilities;
import com.obderex.events.ToastEvent;
import com.obderex.events.dcc.NewTaskEvent;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class Parser {
  /**
   * Handles a DCC CTCP request.
   *
   * @param server Current server
   * @param from Source of this CTCP
   * @param ctcp The CTCP message
   * @return Returns true if the CTCP message contained any tokens, otherwise false
   */
  public static boolean parse(Server server, User from, String ctcp) {
    // An empty string still yields one empty token, so the size check only fails if split ever
    // returns nothing.
    List<String> tokens = split(ctcp);
    if (tokens.size() < 1) return false;

    Log.d("ObdeRex/DCC", "DCC Tokens: " + tokens);

    // Commands other than send and accept are ignored but still count as parsed.
    String command = tokens.get(0).toLowerCase(Locale.US);
    switch (command) {
      case "send": handleSend(tokens, server, from); break;
      case "accept": handleAccept(tokens); break;
    }

    return true;
  }

  /**
   * Handles a DCC SEND request or RESUME acknowledge.
   *
   * @param tokens CTCP tokens
   * @param server Current server
   * @param target Source of this CTCP
   */
  private static void handleSend(List<String> tokens, Server server, User target) {
    // Expected layout is SEND filename ip port filesize [token], so at least five tokens are
    // required.
    if (tokens.size() < 5) return; // invalid

    AtomicReference<Integer> port = new AtomicReference<>();
    if (!parseInt(tokens.get(3), port)) return;

    AtomicReference<Long> filesize = new AtomicReference<>();
    if (!parseLong(tokens.get(4), filesize)) return;

    String filename = tokens.get(1);
    TaskData.Builder builder = null;

    // With port 0 the sixth token is the token, optionally carrying a "t" that marks turbo mode;
    // "123t" yields token 123 with turbo set.
    if (port.get() == 0) {
      // port 0: the sender asks us to listen for the connection
      if (tokens.size() < 6) return; // invalid
      if (!Utilities.isDownloadActiveModeSupported(server.getContext())) {
        server.addMessageToCurrentView(MessageFormatter.formatError(
          server.getContext().getString(2131165439, target.getNick())));
        return;
      }

      AtomicReference<Integer> token = new AtomicReference<>();
      boolean turbo = false;

      String value = tokens.get(5).toLowerCase(Locale.US);
      if (value.contains("t")) {
        turbo = true;
        value = value.replace("t", "");
      }

      // check token
      if (!parseInt(value, token)) return;

      File file = getDownloadFile(filename);
      if (file == null) return; // invalid

      try {
        builder = new TaskData.Builder(1, target.getNick(), file, filesize.get(), server)
          .setListeningMode(token.get());
        if (turbo) builder.setTurbo();
      } catch (NumberFormatException ignored) {
        return;
      }
    } else {
      // standard DCC send
      if (tokens.size() > 5) {
        // A sixth token without "t" on a nonzero port answers one of our own port-0 offers,
        // matched by filename and token.
        if (!tokens.get(5).toLowerCase(Locale.US).contains("t")) {
          // not a turbo DCC: a token reply for one of our uploads

          AtomicReference<Integer> token = new AtomicReference<>();
          if (!parseInt(tokens.get(5), token)) return;

          TaskData data = TaskManager.getInstance().findTaskById(2, filename, token.get());
          if (data != null) {
            try {
              data.setPort(port.get());
              data.setIp(tokens.get(2));

              TaskManager.getInstance().execute(data);
            } catch (NumberFormatException ignored) {
            }
          }

          return;
        }
      }

      // incoming DCC send, we connect to the sender
      File file = getDownloadFile(filename);
      if (file == null) return; // invalid

      try {
        builder = new TaskData.Builder(1, target.getNick(), file, filesize.get(), server)
          .setIp(tokens.get(2))
          .setPort(port.get());

        if (tokens.size() > 5 && tokens.get(5).toLowerCase(Locale.US).contains("t")) {
          builder.setTurbo();
        }
      } catch (NumberFormatException ignored) {
        return;
      }
    }

    if (!Utilities.isExternalStorageAvailable()) {
      // nowhere to save the file
      server.addMessageToCurrentView(MessageFormatter.formatError(
        server.getContext().getString(2131165444, target.getNick())));
    } else {
      TaskData data = builder.build();

      // A resumable download is queued and a RESUME is sent; the transfer starts only when the
      // matching ACCEPT arrives in handleAccept. The token is included only for port-0 offers.
      if (data.shouldResume()) {
        TaskManager.getInstance().enqueue(data);

        String formattedFilename = Utilities.formatFilename(data.getFilename());
        final String cmd = port.get() == 0
          ? String.format("DCC RESUME %s %d %d %d", formattedFilename,
                          port.get(), data.getResumePosition(), data.getToken())
          : String.format("DCC RESUME %s %d %d", formattedFilename,
                          port.get(), data.getResumePosition());

        server.sendCTCP(new ProtectedName(target.getNick()), cmd);
      } else {
        server.addMessageToCurrentView(MessageFormatter.formatWithStars(
          server.getContext().getString(2131165441, data.getFilename(),
                                        data.getFormattedFilesize(), target.getNick()),
          Theme.get().getColor("information")));

        SharedPreferences prefs = com.obderex.utils.Utilities.getPreferences();
        // Without auto-accept the task waits in the queue until the user acts on the posted event.
        if (prefs.getBoolean("dcc_always_accept_transfers", false)) {
          TaskManager.getInstance().execute(data);
        } else {
          // let the user decide
          TaskManager.getInstance().enqueue(data);
          EventBus.getDefault().post(new NewTaskEvent(data));
        }
      }
    }
  }

  /**
   * Handles a DCC ACCEPT
   *
   * @param tokens CTCP tokens
   */
  private static void handleAccept(List<String> tokens) {
    // Expected layout is ACCEPT filename port position; the task is looked up by all three.
    if (tokens.size() < 4) return; // invalid

    AtomicReference<Integer> port = new AtomicReference<>();
    if (!parseInt(tokens.get(2), port)) return;

    AtomicReference<Long> position = new AtomicReference<>();
    if (!parseLong(tokens.get(3), position)) return;

    TaskData data = TaskManager.getInstance().findTask(tokens.get(1),
                                                       port.get(), position.get());
    if (data != null) {
      TaskManager.getInstance().execute(data);
    }
  }

  /**
   * Creates an intent to pick a file for DCC SEND.
   * In KitKat and newer versions, we can use the new document picker.
   *
   * @param activity Activity to start intent on
   * @param server Current server
   * @param to User to send the file to
   */
  public static void createOpenDocumentIntent(Activity activity, Server server, ProtectedName to) {
    Intent intent = new Intent();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
    else
      intent.setAction(Intent.ACTION_GET_CONTENT);

    // any file type
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    intent.putExtra("dcc:server:id", server.getId());
    intent.putExtra("dcc:to", to.getName());

    // Shows a toast instead of starting the intent when no installed activity can handle it.
    if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
      // show a toast if there's nothing
      EventBus.getDefault().post(new ToastEvent(2131165479, Toast.LENGTH_LONG));
    } else {
      RequestData data = new RequestData(server, to.getName());
      // The request code comes from RequestManager so the result can be matched back to this
      // server and recipient.
      activity.startActivityForResult(intent, RequestManager.getInstance().enqueue(data));
    }
  }

  /**
   * Creates and executes a task that uploads the given file to the given user.
   *
   * @param server Current server
   * @param to Destination user
   * @param filename Name of the file to send
   * @param filesize Size of the given file
   * @param stream File stream to read from
   */
  public static void createRequest(Server server, String to, String filename,
                                   int filesize, InputStream stream) {
    TaskData.Builder builder = new TaskData.Builder(2, to, stream, filename, filesize, server);
    if (Utilities.uploadIsPassive(server.getContext()))
      builder.setListeningMode();

    TaskData data = builder.build();

    server.addMessageToCurrentView(MessageFormatter.formatWithStars(
      server.getContext().getString(2131165446, data.getFilename(),
                                    data.getFormattedFilesize(), to), Theme.get().getColor("information")));

    // In active mode the offer is sent with port 0 and the task id as token; the receiver's reply
    // is handled by the token branch of handleSend.
    if (!data.isListeningMode()) {
      TaskManager.getInstance().enqueue(data);

      // the address is a placeholder; port 0 asks the receiver to listen
      String formattedFilename = Utilities.formatFilename(data.getFilename());
      final String cmd = String.format("DCC SEND %s %d %d %d %d", formattedFilename,
                                       16843009,
                                       0, data.getFilesize(), data.getId());

      server.sendCTCP(new ProtectedName(to), cmd);
    } else {
      TaskManager.getInstance().execute(data);
    }
  }

  /**
   * Splits a CTCP message in its different parts. Quotes are respected.
   *
   * @param ctcp Message to parse
   * @return The different parts contained in this message
   */
  public static List<String> split(final String ctcp) {
    // Quote characters toggle quoting and are dropped, so "a b" c gives [a b, c]. Consecutive
    // spaces yield empty tokens, and an unclosed quote extends to the end.
    boolean quotes = false;
    List<String> tokens = new ArrayList<>();
    StringBuilder builder = new StringBuilder();

    for (char c : ctcp.toCharArray()) {
      boolean append = true;

      switch (c) {
        case '"':
          quotes = !quotes;
          append = false;
          break;

        case ' ':
          if (!quotes) {
            append = false;
            tokens.add(builder.toString());
            builder = new StringBuilder();
          }
          break;
      }

      if (append) {
        builder.append(c);
      }
    }

    // The final token is always added, even when empty after a trailing space.
    tokens.add(builder.toString());
    return tokens;
  }

  private static File getDownloadFile(String filename) {
    String name = new File(filename).getName();
    // Null is returned for names with no usable file part, which callers treat as an invalid
    // request.
    if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
    return new File(Utilities.getRootPath(), name);
  }

  /**
   * On failure false is returned and the reference is left unset.
   */
  private static boolean parseInt(String token, AtomicReference<Integer> value) {
    try {
      value.set(Integer.parseInt(token));
    } catch (NumberFormatException ignored) {
      return false;
    }
    return true;
  }

  private static boolean parseLong(String token, AtomicReference<Long> value) {
    try {
      value.set(Long.parseLong(token));
    } catch (NumberFormatException ignored) {
      return false;
    }
    return true;
  }
}
