/*
 * Orders app entries so packages found in the locked map come before the rest, with ties broken by
 * app name.
 */
package com.galberia.applocker;

import java.util.Comparator;
import java.util.HashMap;

public class AppComparator implements Comparator<Object> {
    private HashMap<String,AppLockInfo> lockedPackages;
    public AppComparator(HashMap<String,AppLockInfo> lockedPackages){
        this.lockedPackages=lockedPackages;
    }
    @Override
    public int compare(Object o1, Object o2) {
        // Only when exactly one package is locked does the locked one sort first; both, neither or
        // a null map fall through to name order.
        if(lockedPackages!=null && (!lockedPackages.containsKey(((AppLockInfo)o1).packageName) || !lockedPackages.containsKey(((AppLockInfo)o2).packageName))){
            if((lockedPackages.containsKey(((AppLockInfo)o1).packageName) || lockedPackages.containsKey(((AppLockInfo)o2).packageName))){
                if(lockedPackages.containsKey(((AppLockInfo)o1).packageName))
                    return -1;
                return 1;
            }
        }
        return ((AppLockInfo)o1).appName.compareTo(((AppLockInfo)o2).appName);

    }
}
