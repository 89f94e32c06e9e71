/**
 * High score table with five entries
 */

public class SaveRecords
{	
	//scores and their associated names
	private int[] scores;
	private String [] names;
	//width and height of the menu that shows the records
	public int width,height;
	//last entry for use in setting a player name
	private int lastIndex=Integer.MAX_VALUE;		

	public SaveRecords(byte[] savedRecord,int startOffset)
	{
		scores=new int[5];
		names = new String[5];
		if(savedRecord==null)
			return;
		// Construct records from byte[]
		for(int i=0;i<5;i++)
		{
			// Decode score
			int score=0;
			// Each entry is a 16-bit big-endian score followed by a 10-byte name, so scores range
			// 0..65535; a name is read only for a positive score.
			score=score | ((savedRecord[startOffset++]&0xFF) <<8);
			score=score | ((savedRecord[startOffset++]&0xFF) <<0);
			scores[i]=score;
			// Get string
			if(score>0)
				names[i]=new String(savedRecord,startOffset,10).trim();
			startOffset+=10;
		}
	}
	
	/**
	 * Returns size of the entire record storage object as it should be written to byte array
	 *
	 * @return the size in bytes
	 */
	static public final int dataSize()
	{
		// Five entries of 2 + 10 bytes give 60 bytes, the length write fills and the constructor
		// reads.
		return 5*(2+10);
	}	

	
	/**
	 * Store records in byte array
	 *
	 * @param recordData the destination record array
	 * @param offset offset into the saved record array
	 */
	public void write(byte[] recordData, int offset)
	{
		//write each score followed by its name
		for(int i=0;i<5;i++)
		{
			// Only the low 16 bits of a score are kept.
			recordData[offset++]=(byte) ((scores[i] >>> 8) & 0xFF);
			recordData[offset++]=(byte) ((scores[i] >>> 0) & 0xFF);
			if(names[i]!=null)
			{
				byte [] outputStringBytes=names[i].getBytes();
				// Name bytes are copied without padding; bytes after the name keep whatever
				// recordData held, and the constructor trims the slot.
				System.arraycopy(outputStringBytes,0,recordData,offset,outputStringBytes.length);
			}
			offset+=10;
		}
	}
	
	/**
	 * add score to menu,this function is only called when the player has died, so we set 
	 * an entry color to reflect this
	 *
	 * @param score player score
	 */
	public Menu newEntryMenu(int score)
	{
		lastIndex=Integer.MAX_VALUE;
		if(score <=0)
			return null; //only positive scores are recorded
		if(score<=scores[4])
			return null; //score did not make the list
		String name=null;
		//insert the list at the point where the player earned it...
		for(int i=0;i<5;i++)
		{
			// The new score bubbles down by swapping with each lower entry. Example:
			// 50,40,30,20,10 plus 35 gives 50,40,35,30,20 with lastIndex 2 and a null name there.
			if(score>scores[i])
			{

				int t=scores[i];
				scores[i]=score;
				score=t;
				String t2 = names[i];
				names[i]=name;
				name=t2;
				//remember last added index that is the highest one in a sequence of
				//same values
				lastIndex=Math.min(i,lastIndex);
			}
		}
		Menu m=buildReport(3);
		m.selectedIndex=5;
		m.reset();
		return m;
	}
	
	/* Sets up the menu to show records. */
	public Menu buildTable()
	{
		lastIndex=Integer.MAX_VALUE;
		return buildReport(1);
	}	
	
	//builds the score menu, the last inserted entry is shown without a name
	private Menu buildReport(int releventColor)
	{
		Menu m=new Menu(width,height,releventColor);
		for(int i=0;i<5;i++)
		{
			// Entries without a name are left out, except the one just inserted, which is shown in
			// color 3 while it waits for a name.
			if(i==lastIndex)
				m.addItem(3, scores[i] + " : " );
			else
				if(names[i]!=null)
					m.addItem(1,scores[i] + " : " + names[i]);
		}
		return m;		
	}
	
	/**
	 * Set last inserted name
	 *
	 * @param rawname unfiltered name
	 */
	public void addEntry(String rawname)
	{
		// Valid only after newEntryMenu accepted a score; otherwise lastIndex is still
		// Integer.MAX_VALUE and the index is out of bounds.
		names[lastIndex]=rawname;
	}	
}
