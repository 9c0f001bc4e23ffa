/*
 * Throttles error logs before they are queued. isLimit first merges repeated logs into a list of
 * counted entries, then caps bursts at 3 per 1-second window and 10 per 10-second window. Every 60
 * seconds the counted duplicates are cloned into BulkLogMgr's queue and reset, and the list is
 * trimmed to the 10 most recently added entries. All of this state lives in one lazily created
 * instance.
 */
package com.zaltatia.tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSErrorMgr {
    static private JSErrorMgr _inst = null;
    
    static private final int MIN_TIME = 1 * 1000;
    static private final int MAX_TIME = 10 * 1000;
    static private final int GROUP_TIME = 60 * 1000;
    

    static private final int MIN_LOG = 3;
    static private final int MAX_LOG = 10;
    static private final int MAX_LOG_DUPLICATE = 10;
    
    static private final boolean ENABLE_CHECK_DUPLICATE =true;
    static private final boolean ENABLE_LIMIT_LOG =true;
    
    private long lastTimeMin = 0;
    private long lastTimeMax = 0;
    private int countMinLog = 0;
    private int countMaxLog = 0;
   
    
    private long lastTimeDuplicate = 0;	    
    private List<BulkLogObject> arDuplicateLog = Collections.synchronizedList(new ArrayList<BulkLogObject>());
    
    
    static public JSErrorMgr instance()
    {
    	if(_inst == null)
    		_inst = new JSErrorMgr();
    	return _inst;
    }    

    public JSErrorMgr()    
    {   	
    	
    }
    
    /**
     * Returns true when blog matched a stored entry, which bumps that entry's count, or when a
     * 60-second flush ran; the first call only starts the clock. A new log is stored as a clone.
     */
    public boolean isLimitDuplicate(BulkLogObject blog) {
	
	if(ENABLE_LIMIT_LOG == false)
	    return false;
		
	
	if(ENABLE_CHECK_DUPLICATE == false)
	    return false;
	
	
	boolean isDupe = false;
	
	for(int i = 0; i < arDuplicateLog.size(); i++)
	{
	    if(arDuplicateLog.get(i).isDuplicateLog(blog))
	    {
		arDuplicateLog.get(i).addCount();
		TrackerLog.LogD(">> Duplicate Log ---> " + arDuplicateLog.get(i).generateLog());
		isDupe = true;
		break;
	    }
	}

	if(!isDupe)
	{
	    arDuplicateLog.add(blog.clone());
	}
	
	if(lastTimeDuplicate == 0)
	{
	    lastTimeDuplicate = System.currentTimeMillis();
	    return false;
	}
	
	// A flush returns true even for a new log, so the call that triggers it is always limited.
	if((System.currentTimeMillis() - lastTimeDuplicate) > GROUP_TIME)	    
	{
	    for(int i = 0; i < arDuplicateLog.size(); i++)
	    {
		if(arDuplicateLog.get(i).getCount() > 0)
		{
		    BulkLogMgr.getInstance().addToQueueLog(arDuplicateLog.get(i).clone());
		    arDuplicateLog.get(i).resetCount();
		}
	    }
	    
	    // giam dan thu tu
	    Collections.sort(arDuplicateLog, (a, b) -> (int) (b.getLastTimeAdded() - a.getLastTimeAdded()));
	    
	    if(arDuplicateLog.size() > MAX_LOG_DUPLICATE)
		arDuplicateLog.subList(MAX_LOG_DUPLICATE, arDuplicateLog.size()).clear();
	    
	    
	    lastTimeDuplicate = System.currentTimeMillis();	
	    
	    return true;	    
	}	
	
	
	return isDupe;
    }
    
    
    public boolean isLimit(BulkLogObject blog) {
	
	if(ENABLE_LIMIT_LOG == false)
	    return false;
		
	if(isLimitDuplicate(blog) == true)
	    return true;	
		
	// The windows reset on the next call after they expire. The 4th log within one second is
	// limited, and after 10 accepted logs the rest of the 10-second window stays limited even
	// across new 1-second windows, because limited calls do not raise either count.
	long deltaMin = (System.currentTimeMillis() - lastTimeMin);
	long deltaMax = (System.currentTimeMillis() - lastTimeMax);
	    
	if(deltaMax > MAX_TIME)
	{
	    countMaxLog = 0;	    
	    lastTimeMax = System.currentTimeMillis();
	}
	
	if(deltaMin > MIN_TIME)
	{
	    countMinLog = 0;	    
		lastTimeMin = System.currentTimeMillis();
	}
	
	
	if(countMinLog < MIN_LOG && countMaxLog < MAX_LOG)
	{
	    countMinLog++;
	    countMaxLog++;	
	    return false;
	}
	else
	{
	    
	    return true;
	}
    }
	
}
