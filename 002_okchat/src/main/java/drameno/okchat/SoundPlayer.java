/*
 * Plays a named sound through the client on its own thread; the static playMode picks the
 * behaviour. In mode 0 a one-shot sound without fallback goes straight to client.play, and
 * otherwise a clip is fetched and then looped or played once. In any other mode a looping request
 * only fetches the clip.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.applet.AudioClip;

public class SoundPlayer extends Thread { 

  public Client client;
  public String soundName;
  public boolean loop;
  public boolean fallback;

  public SoundPlayer(Client client, String soundName, boolean loop, boolean fallback) {
    this.client = client;
    this.soundName = soundName;
    this.loop = loop;
    this.fallback = fallback;
  } 

  public final void run() {
   int mode = SoundPlayer.playMode;

   if (mode==0)
   {
	if (!fallback&&!loop)
	{
	   client.play(client.getDocumentBase(), soundName);
	}
	else
	{
      AudioClip sound = client.getAudioClip(client.getDocumentBase(), soundName);

	    // A null clip is skipped, so a missing sound plays nothing and raises nothing.
	    if (sound!=null && loop)
	      sound.loop();
	    else if (sound!=null)
	      sound.play();
	}
    stop();
    return;
   }

   if (loop)
   {
      client.getAudioClip(client.getDocumentBase(), soundName);
      return;
   }

   this.stop();
 }
 public static int playMode = 0;


}
