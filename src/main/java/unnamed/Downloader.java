/*
 * Fetches an HTTP resource on its own polling thread and hands a length-prefixed payload back to
 * an InfoCanvas. request stores the URL and raises busy. The thread started by the constructor
 * checks busy once a second, reads until a marker and copies up to maxLength payload bytes. It
 * then reports through onDataReceived or showInstructions and closes the stream and connection
 * before polling again. status tracks the progress of the current fetch from 0 to 3.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader implements Runnable
{
    private String url = "";
    private byte[] buffer;
    private int maxLength;
    private int length;
 
    public int status;
    public InfoCanvas owner = null;
    public HttpConnection connection = null;
    public InputStream stream = null;

    public boolean busy=false;

    public Downloader( InfoCanvas owner, int bufferSize )
    {
      maxLength=bufferSize;
      length=0;
      buffer=new byte[maxLength+1];
      busy=false;
      this.owner=owner;
      (new Thread(this)).start();
    }

    public final void close()
    {
      try
      {
        if (stream!=null) { stream.close(); stream=null; }
        if (connection!=null) { connection.close(); connection=null;}
      }
      catch (Exception e)
      {
        busy=false;
        return;
      }
      busy=false;
    }

    public final void request( String newUrl )
    {
      status=0;
      
      // Other URLs are ignored and busy keeps its old value, so no new fetch is started.
      if (newUrl.startsWith("http://") == false) return;
      // A trailing comma is dropped and spaces become underscores, e.g. a URL ending in "x y," is
      // fetched ending in "x_y".
      if ( newUrl.endsWith(",") )
        url = newUrl.substring(0,newUrl.length()-1).replace(' ','_');
      else  
        url = newUrl.replace(' ','_');
      busy = true;
    }

    public final void run()
    {
      while(true)
      {
        try
        {
          while (true)
          {
            Thread.sleep(1000);
            if (busy)
            {
              // length stays -1 unless the marker is found, and below that means no payload
              // arrived.
              length=-1;
              status=0;
              connection=(HttpConnection)Connector.open(url);
              status=1;
              stream=connection.openInputStream();
              int previous=0;
              while (true)
              {
                int current = stream.read();
                status=2;
                // payload starts after the 0xbc 0x19 marker, preceded by a two-byte length
                if ( previous == 0xbc && current == 0x19 )
                {
                  status=3;
                  // a stream that ends inside the length or the payload is a broken one
                  int hi=stream.read(); int lo=stream.read();
                  if (hi<0 || lo<0) throw new EOFException();
                  // Big-endian, e.g. hi 1 and lo 2 give 258, then capped at maxLength.
                  int total=hi*256+lo;
                  if (total>maxLength) total=maxLength;
                  // length counts the bytes read, all that a break hands on
                  for (length=0; length<total; length++)
                  {
                    int c=stream.read();
                    if (c<0) throw new EOFException();
                    buffer[length]=(byte)c;
                  }
                  break;
                }
                else 
                if ( current  == -1)
                {
                  break;
                }
                previous=current;
              }
              // close clears busy, so a fetch closed in the meantime reports nothing here.
              if (busy)
              {
                busy=false;
                if (length == -1) 
                {
                  owner.showInstructions();
                } 
                else
                {
                  owner.onDataReceived(1,buffer,length);
                }
              }
              break;
            }
          }
        }
        catch (Exception e)
        {
          // A failure after the marker still hands on the bytes copied so far; showInstructions
          // then runs after every failure.
          if (busy)
          {
            busy=false;
            if ( length >= 0 ) 
            {
              owner.onDataReceived(1,buffer,length);
            }
          }
          owner.showInstructions();
        }
        // Runs after each fetch, so the next request opens a fresh connection.
        try
        {
          if (stream!=null) { stream.close(); stream=null; }
          if (connection!=null) { connection.close(); connection=null;}
        }
        catch (Exception e)
        {
          ;
        }
      }
    }
}
