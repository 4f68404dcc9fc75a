/*
 * One page of a list: its items, the total count, the page number and the page size.
 */
package com.galbedex.wallet;

import java.util.List;

class WalletPage<T> {

    public List<T> items;
    public long total;
    public int page;
    public int page_size;
    
}
