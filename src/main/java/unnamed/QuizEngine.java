/*
 * Runs a multiple-choice quiz from a downloaded byte block and turns each screen into a byte
 * script that ScriptPage parses and paints. load reads a mode byte, indexes up to 30 question
 * records and an optional submit block, shuffles the page order and shows the first question.
 * state picks the screen (1 question, 2 feedback, 3 answer list, 4 summary). handleKey moves
 * between screens using the item code ScriptPage leaves in GameConfig.buffer[0]. All state is
 * static, so one quiz is held at a time.
 */
package unnamed;

import java.util.Random;

public final class QuizEngine
{
   	private static byte[] buffer = new byte[3000];
   	private static int bufferPos = 0;
 
    private static byte[] pageData = null;
    private static int pageCount;
    private static int lastResult = 0;
    /**
     * Ten char offsets into pageData per record: 0..1 is the question, 1..2 the correct answer,
     * 2..5 the other three answers, and 5..9 the extra text that showFeedback uses.
     */
    private static char[][] pageTable = new char[30][10];
    /**
     * Bounds of the last 0xf4 block in pageData, copied ahead of the score query on submit; they
     * are equal when no block was loaded.
     */
    private static int blockStart = 0;
    private static int blockEnd = 0;
    /**
     * Set from the mode byte: 0 gives quarter-point scores with Reset, 1 gives plain counts, Reset
     * and the answer-list command, and any other value gives neither command.
     */
    private static boolean showTotal = false;
    private static boolean resetEnabled = false;
    
    private static int state = 1;
    private static int currentPage = 0;
    /**
     * For each on-screen slot, which of the page's four answer segments it shows; segment 0 is the
     * correct answer.
     */
    private static int[] choiceOrder = new int[4];  
    private static int[] pageOrder = new int[30];

    private static int correctCount = 0;
    private static int wrongCount = 0;
    /**
     * Includes skips, which add to no other counter, so it can exceed correct plus wrong.
     */
    private static int answeredCount = 0;

    private static Random random = new Random();
    
    /**
     * Starts a new script. Byte 1 is overwritten later with a mode value (2 or 3 in showQuestion),
     * and items are appended from offset 4.
     */
    private static void resetBuffer()
    {
      bufferPos=0;
      buffer[bufferPos++]=1;
      buffer[bufferPos++]=0;
      buffer[bufferPos++]=0;
      buffer[bufferPos++]=0;
    }
    
    /**
     * Each append passes its exact item size, so an item that would pass the 3000-byte end is
     * dropped whole.
     */
    private static boolean fits(int count)
    {
      return bufferPos + count <= buffer.length;
    }

    /**
     * Writes a -15 item: tag, a length+1 byte only when header is set, the length byte,
     * data[start..end), then x and y, which together are the length+5 that fits checks.
     */
    private static void appendText ( byte[] data, int start, int end, int x, int y, boolean header)
    {
      if (end < start || !fits(end-start+5)) return;
      buffer[bufferPos++]=(byte)-15;
      if (header) buffer[bufferPos++]=(byte)(end-start+1);
      buffer[bufferPos++]=(byte)(end-start);
      System.arraycopy(data, start, buffer, bufferPos, end-start);
      bufferPos+=end-start;
      buffer[bufferPos++]=(byte)x;
      buffer[bufferPos++]=(byte)y;
    }

    /**
     * Command item tagged -14. It ends with the bytes 2, 3 and the code that
     * handleKey later reads from GameConfig.buffer[0] (5 skip, 7 list, 8 submit, 10 reset).
     */
    private static void appendCommand ( int left, int top, int width, int height, byte[] label, int labelLen, int code, boolean hasLabel)
    {
      if (labelLen < 0 || !fits(labelLen+10)) return;
      buffer[bufferPos++]=(byte)-14;
      buffer[bufferPos++]=(byte)left;
      buffer[bufferPos++]=(byte)top;
      buffer[bufferPos++]=(byte)width;
      buffer[bufferPos++]=(byte)height;
      if (hasLabel) buffer[bufferPos++]=(byte)(labelLen+1);
      buffer[bufferPos++]=(byte)labelLen;
      System.arraycopy( label, 0, buffer, bufferPos, labelLen);
      bufferPos+=labelLen;
      buffer[bufferPos++]=(byte)2;
      buffer[bufferPos++]=(byte)3;
      buffer[bufferPos++]=(byte)code;
    }
  
    /**
     * Writes a -12 item: position, bold flag, size and font size, then the text with an optional
     * length header as in appendText.
     */
    private static void appendStyledText ( int left, int top, boolean bold, int width, int height, int fontSize, byte[] data, int start, int end, boolean header)
    {
      if (end < start || !fits(end-start+9)) return;
      buffer[bufferPos++]=(byte)-12;
      buffer[bufferPos++]=(byte)left;
      buffer[bufferPos++]=(byte)top;
      if (bold)
        buffer[bufferPos++]=(byte)1;
      else
        buffer[bufferPos++]=(byte)0;
      buffer[bufferPos++]=(byte)width;
      buffer[bufferPos++]=(byte)height;
      buffer[bufferPos++]=(byte)fontSize;
      if (header) buffer[bufferPos++]=(byte)(end-start+1);
      buffer[bufferPos++]=(byte)(end-start);
      System.arraycopy( data, start, buffer, bufferPos, end-start);
      bufferPos+=end-start;
    }

    /**
     * Writes a -10 option ending in 2, 3 and optionIndex, which handleKey later reads from
     * GameConfig.buffer[0] as 1 to 4.
     */
    private static void appendOption ( int left, int top, boolean bold, int width, int height, byte[] data, int start, int end, int optionIndex, boolean header)
    {
      if (end < start || !fits(end-start+11)) return;
      buffer[bufferPos++]=(byte)-10;
      buffer[bufferPos++]=(byte)left;
      buffer[bufferPos++]=(byte)top;
      if (bold)
        buffer[bufferPos++]=(byte)1;
      else
        buffer[bufferPos++]=(byte)0;
      buffer[bufferPos++]=(byte)width;
      buffer[bufferPos++]=(byte)height;
      if (header) buffer[bufferPos++]=(byte)(end-start+1);
      buffer[bufferPos++]=(byte)(end-start);
      System.arraycopy( data, start, buffer, bufferPos, end-start);
      bufferPos+=end-start;
      buffer[bufferPos++]=(byte)2;
      buffer[bufferPos++]=(byte)3;
      buffer[bufferPos++]=(byte)optionIndex;
    }
    
    private static void appendValue ( int value)
    {
      if (!fits(2)) return;
      buffer[bufferPos++]=(byte)-9;
      if (value<0)
      {
        buffer[bufferPos++]=(byte)(256+value);
      }
      else
      {
        buffer[bufferPos++]=(byte)value;
      }
    }
    
   
   
    /**
     * e.g. (byte)0xf4, which Java holds as -12, gives 244.
     */
    private static int toUnsigned(byte b)
    {
       if (b<0) 
       {
         return 256+b;
       }
       else
       {
         return b;
       }
    }

    /**
     * Sort key is (random 0..99)*100 + index. After sorting, %100 recovers the index, which
     * gives a permutation. This only holds while pageCount <= 100; pageTable caps it at 30. The
     * method also resets progress counters.
     */
    private static void shuffle()
    {
      random.setSeed(System.currentTimeMillis());
      int i;
      int j;
      int v;
      for(i=0;i<pageCount;i++)
      {
          if ((v = random.nextInt()) < 0) v=0 - v;
	      pageOrder[i] = (v%100)*100 + i;
      }
      // Selection sort by key; when the random parts are equal the index decides, so keys never
      // tie and each page appears once.
      for(i=0;i<pageCount;i++)
      {
          v=i;
	      for(j=i+1;j<pageCount;j++)
          {
	         if(pageOrder[j] < pageOrder[v]) 
             {
                 v=j;
	         }
          }
	      j = pageOrder[i];
	      pageOrder[i] = pageOrder[v];
          pageOrder[v]=j;
      }
      for(i=0;i<pageCount;i++)
      {
		   pageOrder[i] = pageOrder[i]%100;
      }
      currentPage = 0;
      correctCount = 0;
      wrongCount = 0;
      answeredCount = 0;
    }

    /**
     * Any state other than 1, 3 or 4 shows feedback, and 2 is the only such value the code sets.
     * Each builder hands its script to ScriptPage.parsePage before paint draws it.
     */
    private static void render()
    {
      if (state == 3)
      {
        showAnswerList();
      }
      else if (state == 1)
      {
        showQuestion();
      }
      else if (state == 4)
      {
        showSummary();
      }
      else
      {
        showFeedback();
      }
      ScriptPage.paint();
    }

    /**
     * The answer order is redrawn on every call, so coming back from the answer list shows the
     * same page with its options reordered.
     */
    private static void showQuestion()
    {
      int i,j,v;
      int page = pageOrder[currentPage];
	     // Same keyed sort as in shuffle, over four slots; since 100 is a multiple of 4, key%4
	     // gives back the slot, e.g. 3702 gives 2.
	     for(i=0;i<4;i++)
         {
  		    if ((v = random.nextInt()) < 0) v=0 - v;
		    choiceOrder[i] = (v%100)*100 + i;
         }
         for(i=0;i<4;i++)
         {
            v=i;
		    for(j=i+1;j<4;j++)
            {
		      if(choiceOrder[j] < choiceOrder[v]) 
              {
  		        v=j;
		      }
            }
		    j = choiceOrder[i];
		    choiceOrder[i] = choiceOrder[v];
            choiceOrder[v]=j;
         }
		 for(i=0;i<4;i++)
         {
			choiceOrder[i] = choiceOrder[i]%4;
         }
      resetBuffer();

      String scoreText = "SCORE ";
      if (showTotal)
      {
        // Correct over correct plus wrong, e.g. 3 right and 2 wrong give SCORE 3/5.
        scoreText = scoreText + String.valueOf(correctCount) + "/" + String.valueOf(correctCount + wrongCount);
      }
      else
      {
        // Quarter points: +4 per correct answer, -1 per wrong one, and 0 for a skip. With 3
        // correct, 2 wrong and one skip, v is 10 and the line reads SCORE 2.50/6 [3/2]; 3 wrong
        // answers alone give SCORE -0.75/3 [0/3].
        v=correctCount * 4 - wrongCount;
        if ( v < 0)
        {
          scoreText = scoreText + "-";
          v=-v;
        }
        scoreText = scoreText + String.valueOf(v/4) + "." + String.valueOf((v%4)*25) + "/" + String.valueOf(answeredCount);
        scoreText = scoreText + " [" + String.valueOf(correctCount) + "/" + String.valueOf(wrongCount) + "]";
      }
      appendText(scoreText.getBytes(),0,scoreText.length(),2,3,true);
      if (showTotal)
      {
        appendCommand(170,18,0,0,"%wkLzb".getBytes(),6,7,false);
      }

      appendStyledText( 90, 0, false, 0, 4,6, pageData, pageTable[page][0], pageTable[page][1], false);
      // Slot n shows segment c = choiceOrder[n-1], offsets [1+c] to [2+c], and reports n as its
      // option index.
      appendOption( 255, 0, true, 3, 5, pageData, pageTable[page][1+choiceOrder[0]], pageTable[page][2+choiceOrder[0]], 1, false);
      appendOption( 255, 0, true, 3, 5, pageData, pageTable[page][1+choiceOrder[1]], pageTable[page][2+choiceOrder[1]], 2, false);
      appendOption( 255, 0, true, 3, 5, pageData, pageTable[page][1+choiceOrder[2]], pageTable[page][2+choiceOrder[2]], 3, false);
      appendOption( 255, 0, true, 3, 5, pageData, pageTable[page][1+choiceOrder[3]], pageTable[page][2+choiceOrder[3]], 4, false);

      appendValue(10);
      appendCommand(170,18,0,0,"Skip".getBytes(),4,5,true);
      if (resetEnabled)
      {
        appendCommand(170,18,0,0,"Reset".getBytes(),5,10,true);
      }

      if (showTotal)
      {
        buffer[1]=(byte)3;
      }
      else
      {
        buffer[1]=(byte)2;
      }
      ScriptPage.parsePage(buffer,0,bufferPos,true,true);
    }

    /**
     * lastResult 2 (a skip) gets no heading. The extra text after the correct answer takes one of
     * two layouts, chosen by whether segment 5..6 is empty.
     */
    private static void showFeedback()
    {
      resetBuffer();
      int page;
      if (lastResult == 0)
      {
        appendStyledText( 90, 0, false, 0, 2, 2, "Wrong".getBytes(), 0, 5, true);
      }
      else
      if (lastResult == 1)
      {
        appendStyledText( 90, 0, false, 0, 2, 3, "Correct".getBytes(), 0, 7, true);
      }
      page=pageOrder[currentPage];
      appendStyledText( 90, 0, false, 0, 5, 5, pageData, pageTable[page][0], pageTable[page][1], false);
      appendStyledText( 90, 0, true, 0, 5, 5, pageData, pageTable[page][1], pageTable[page][2], false);
      // An empty 5..6 means load read one two-byte length for 6..7, a reason that is shown only
      // when it is longer than 4 bytes.
      if (pageTable[page][6] == pageTable[page][5])
      {
        if (pageTable[page][7] > pageTable[page][6]+4)
        {
          appendStyledText( 90, 0,false, 0, 5, 5, "Reason".getBytes(), 0, 6, true);
          appendStyledText( 90, 0, true, 0, 5, 5, pageData, pageTable[page][6], pageTable[page][7], false);
        }
      }
      else
      {
        // Otherwise the 8..9 tail comes first when it is non-empty, then the 5..6, 6..7 and 7..8
        // segments in plain text, each before one wrong answer (2..3, 3..4, 4..5) in bold.
        if (pageTable[page][8] != pageTable[page][9])
        {
          appendStyledText( 90, 0, true, 0, 2, 2, pageData, pageTable[page][8], pageTable[page][9], false);
        }
        appendStyledText( 90, 0,false, 0, 2, 2, pageData, pageTable[page][5], pageTable[page][6], false);
        appendStyledText( 90, 0, true, 0, 2, 2, pageData, pageTable[page][2], pageTable[page][3], false);
        appendStyledText( 90, 0,false, 0, 2, 2, pageData, pageTable[page][6], pageTable[page][7], false);
        appendStyledText( 90, 0, true, 0, 2, 2, pageData, pageTable[page][3], pageTable[page][4], false);
        appendStyledText( 90, 0,false, 0, 2, 2, pageData, pageTable[page][7], pageTable[page][8], false);
        appendStyledText( 90, 0, true, 0, 2, 2, pageData, pageTable[page][4], pageTable[page][5], false);
      }
      ScriptPage.parsePage(buffer,0,bufferPos,false,false);
    }

    private static void showSummary()
    {
      resetBuffer();
      appendText("Test Result".getBytes(),0,11,2,3,true);
      String text="Fetched : "+String.valueOf(answeredCount);
      appendStyledText( 90, 0, false, 0, 5, 5, text.getBytes(), 0, text.length(), true);
      text="Correct : "+String.valueOf(correctCount);
      appendStyledText( 90, 0, false, 0, 5, 5, text.getBytes(), 0, text.length(), true);
      text="Wrong : "+String.valueOf(wrongCount);
      appendStyledText( 90, 0, false, 0, 5, 5, text.getBytes(), 0, text.length(), true);
      
      String scoreText = "SCORE ";
      // Mode 1 ends on correct / wrong, e.g. SCORE 3 / 2, unlike the 3/5 form on the question
      // screen.
      if (showTotal) 
      {
        scoreText = scoreText + String.valueOf(correctCount);
        scoreText = scoreText + " / " + String.valueOf(wrongCount);
      }
      else 
      {
        int b=correctCount * 4 - wrongCount;
        if ( b < 0)
        {
          scoreText = scoreText + "-";
          b=-b;
        }
        scoreText = scoreText + String.valueOf(b/4) + "." + String.valueOf((b%4)*25) + "/" + String.valueOf(answeredCount);
        scoreText = scoreText + " [" + String.valueOf(correctCount) + "/" + String.valueOf(wrongCount) + "]";
      }
      appendStyledText( 90, 0, false, 0, 5, 5, scoreText.getBytes(), 0, scoreText.length(), true);


      appendValue(10);
      // Only when a non-empty 0xf4 block was loaded.
      if (blockEnd > blockStart)
      {
        appendCommand(70,18,0,0,"Submit".getBytes(),6,8,true);
      }
      if (resetEnabled)
      {
        appendCommand(170,18,0,0,"Reset".getBytes(),5,10,true);
      }
      ScriptPage.parsePage(buffer,0,bufferPos,true,false);
    }

    /**
     * Pages appear in file order, not shuffled order, each question followed by its correct
     * answer.
     */
    private static void showAnswerList()
    { 
      resetBuffer();
      appendText("ANSWER LIST".getBytes(),0,11,2,2,true);
      for(int i=0;i<pageCount;i++)
      {
        appendStyledText( 255, 0,false, 0, 6, 3, pageData, pageTable[i][0], pageTable[i][1], false);
        appendStyledText( 255, 0, true, 0, 3, 3, pageData, pageTable[i][1], pageTable[i][2], false);
      }
      appendValue(10);
      ScriptPage.parsePage(buffer,0,bufferPos,false,false);
    }

    /**
     * Keeps a reference to data for all later text. A record or block that would run past end
     * stops the scan, and what was already indexed is kept; bytes other than the 0xf4 and 0xf3
     * tags are stepped over one at a time.
     */
    public static boolean load(byte[] data, int start, int end)
    {
      pageData=data;
      random.setSeed(System.currentTimeMillis());

      int b;
      if ((b=toUnsigned(data[start++])) == 0) 
      {
        showTotal = false;
        resetEnabled = true;
        state = 1;
      }
      else
      if (b == 1)
      {
        showTotal = true;
        resetEnabled = true;
        state = 1;
      }
      else
      {
        showTotal = false;
        resetEnabled = false;
        state = 1;
      }
      pageCount = 0;
      blockEnd=0;
      blockStart=0;
      int i = start;
      int k;
      while (i < end)
      {
        // A length byte and that many bytes follow; a later 0xf4 block replaces an earlier one.
        if ((b=toUnsigned(data[i++])) == 0xf4)
        {
          if (i >= end) break;
          k=toUnsigned(data[i++]);
          if (i+k > end) break;
          blockStart=i;
          blockEnd=(i+=k);
        }
        else
        if (b == 0xf3)
        {
          // Two-byte big-endian size, e.g. 0x01 0x2c gives 300, followed by at least 8 header
          // bytes.
          if (i+2 > end) break;
          k=toUnsigned(data[i++])*256+toUnsigned(data[i++]); //size
          if (k < 8 || i+k > end) break;
          // Records past the thirtieth are stepped over without being indexed.
          if (pageCount < 30)
          {
            // Text starts after the 8 header bytes, whose first six are the lengths of segments
            // 0..1 to 5..6. From text start 108, lengths 10, 3, 4, 4, 5, 0 give offsets 108, 118,
            // 121, 125, 129, 134, 134.
            pageTable[pageCount][0]=(char)(i+8);
            for(int j=0;j<6;j++)
            {
              pageTable[pageCount][j+1]=(char)(pageTable[pageCount][j]+toUnsigned(data[i+j]));
            }
            // With 5..6 non-empty, header bytes 6 and 7 give the lengths of 6..7 and 7..8, and
            // 8..9 runs to the record end.
            if (pageTable[pageCount][5]!=pageTable[pageCount][6])
            {
              pageTable[pageCount][7]=(char)(pageTable[pageCount][6]+toUnsigned(data[i+6]));
              pageTable[pageCount][8]=(char)(pageTable[pageCount][7]+toUnsigned(data[i+7])); 
              pageTable[pageCount][9]=(char)(i+k);
            }
            else
            {
              pageTable[pageCount][7]=(char)(pageTable[pageCount][6]+toUnsigned(data[i+6])*256+toUnsigned(data[i+7]));
            }
            // A record whose segments end past its own size is not counted, but i+=k still moves
            // past it.
            int last = (pageTable[pageCount][5]!=pageTable[pageCount][6]) ? pageTable[pageCount][8] : pageTable[pageCount][7];
            if (last <= i+k)
            {
              pageCount++;
            }
          }
          i+=k;
        }
      }
      shuffle();
      render();
      return true;
   }
   /**
    * Result 0 or -1 from ScriptPage comes back unchanged, and 6 means an item was chosen, with its
    * code in GameConfig.buffer[0]. Returns 0 after a redraw, 1 when a submit request is ready, 5
    * from the question or summary screen, and -1 otherwise.
    */
   public static int handleKey(int key)
   {
     int i;
     // Key -1 acts as result 5 without calling ScriptPage.
     if (key == -1) {i=5;} else {i=ScriptPage.handleKey(key);}
     if (i == 0 || i == -1) 
     {
	   return i;
	 }
     if (state == 2)
     {
       if (currentPage >= pageCount-1)
         state = 4;
       else
       {
         currentPage++;
         state = 1;
       }
       render();
       return 0;
     }
     else
     if (state == 4 && i == 6)
     {
       // Codes other than 10 and 8 leave the switch and end at return -1.
       switch (GameConfig.buffer[0])
       {
         case 10:
           shuffle();
           state = 1;
           render();
           return 0;
         case 8: //submit
           int j=0, k;
           boolean found;
           j = 0;
           // Leaves 19 bytes for the query: '?', '&', three fields of five bytes and the two '&'
           // between them.
           int blockLength = Math.min(blockEnd-blockStart, GameConfig.buffer.length - 19);
           System.arraycopy( pageData, blockStart, GameConfig.buffer, j, blockLength);
           j+=blockLength;
           //append ?
           found = false;
           for( k=0; k<j; k++) 
           { 
               if ( GameConfig.buffer[k] == (byte)'?' )
               {
                 found = true;
                 break;
               }
           }
           // e.g. base /q with 3 correct, 2 wrong and 6 answered becomes /q?c=003&w=002&f=006. A
           // base that already holds ? gets an & unless it ends in ? or &.
           if (found == false)
           {
             GameConfig.buffer[j++] = (byte)'?';
           }
           //append &
           if ( GameConfig.buffer [j-1]!='&' && GameConfig.buffer [j-1]!='?') GameConfig.buffer[j++] = (byte)'&';
           for( k=0; k<3; k++) 
           { 
               if ( k==0 ) GameConfig.buffer[j++] = (byte)'c';
               else if ( k==1 ) GameConfig.buffer[j++] = (byte)'w';
               else if ( k==2 ) GameConfig.buffer[j++] = (byte)'f';
               GameConfig.buffer[j++] = (byte)'=';
               if ( k==0 ) i=correctCount;
               else if ( k==1 ) i=wrongCount;
               else i=answeredCount; 
               GameConfig.buffer[j++] = (byte)('0'+(i/100));
               GameConfig.buffer[j++] = (byte)('0'+((i%100)/10));
               GameConfig.buffer[j++] = (byte)('0'+(i%10));
               if (k<2) GameConfig.buffer[j++] = (byte)'&';
           } 
           GameConfig.bufferLength=j;
           return 1;
       }
     }
     else
     if (state == 3) //answer list
     {
       // Any result closes the answer list and redraws the current page.
       state = 1;
       render();
       return 0;
     }
     else if ( i == 5 && (state == 1 || state == 4) )
     {
       return i;
     }
     else if ( state == 1 && i == 6)
     {
       switch (GameConfig.buffer[0])
       {
         // Counted as answered only; the feedback screen then shows no heading.
         case 5: //skip
           lastResult = 2;
           state = 2;
           answeredCount++;
           break;
         case 7: //answer list 
           state = 3;
           break;
         // Zeroes the counters and restarts at the first page of a new order, staying on the
         // question screen.
         case 10: //reset
           shuffle();
           break;
       
         // The pick is correct when its slot shows segment 0, e.g. with choiceOrder {2,0,3,1} only
         // code 2 is.
         case 1:
         case 2:
         case 3:
         case 4:
           boolean correct = false;
           if (GameConfig.buffer[0] == (byte)1 && choiceOrder[0]==0) 
             correct = true;
           else
           if (GameConfig.buffer[0] == (byte)2 && choiceOrder[1]==0) 
             correct = true;
           else
           if (GameConfig.buffer[0] == (byte)3 && choiceOrder[2]==0) 
             correct = true;
           else
           if (GameConfig.buffer[0] == (byte)4 && choiceOrder[3]==0) 
             correct = true;

           if ( correct == true )
             lastResult = 1;
           else
             lastResult = 0;
           if ( correct == true )
             correctCount++;
           else
             wrongCount++;
           answeredCount++;
           state = 2;
           break;
       }
       render();
       return 0;
     }
     return -1; 
  }
}
