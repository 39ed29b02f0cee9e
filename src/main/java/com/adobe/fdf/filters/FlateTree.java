package com.adobe.fdf.filters;

/**
 * Huffman tree for the Deflate encoder. It holds per-symbol frequencies, codes and lengths, plus
 * the heap used while building the tree.
 */
class FlateTree
{

	int []freq; // frequency count table
	int []code;
	int []dad;
	int []len;
	int elems;
	int max_code;
	int max_length;
	int opt_len;
	int [] extra_bits;
	int extra_base;

	FlateTree static_tree;

	short []heap;
	short []depth;
	int heap_len;
	int heap_max;


	public FlateTree(
		FlateTree static_tree,
		int table_size,
		int elems,
		int max_length,
		int[] extra_bits,
		int extra_base)
	{
		this.elems = elems;
		this.max_length = max_length;
		this.static_tree = static_tree;
		this.extra_bits = extra_bits;
		this.extra_base = extra_base;

		// freq shares its array with code, and dad with len. Writing codes overwrites frequencies
		// and writing lengths overwrites parent links, so the build steps must run in this order
		// and InitTree must refill freq before each build.
		code = freq = new int[table_size];
		dad = len = new int[table_size];
		heap = null;
		depth = null;
	}


	void InitStaticLTree() {
		int i; // iterates over tree element
		int []bl_count = new int[max_length+1];

		for (i = 0; i <= max_length; i++)
			bl_count[i] = 0;

		i = 0;
		while (i <= 143) {
			len[i++] = 8;
			bl_count[8]++;
		}
		while (i <= 255) {
			len[i++] = 9;
			bl_count[9]++;
		}
		while (i <= 279) {
			len[i++] = 7;
			bl_count[7]++;
		}
		while (i <= 287) {
			len[i++] = 8;
			bl_count[8]++;
		}

		// gen_codes assigns codes up to and including max_code.
		max_code = elems + 1;
		gen_codes(bl_count);
	}


	void InitStaticDTree() {
		int i;
		for (i = 0; i < elems; i++) {
			code[i] = bi_reverse(i, 5);
			len[i] = 5;
		}
	}



	void InitTree() {
		int n; 

		for (n=0; n<elems; n++) freq[n] = 0;

		// With more than 256 symbols, symbol 256 always counts once.
		if(elems > 256) freq[256] = 1;

		opt_len = 0;
		if(static_tree != null)
			static_tree.opt_len = 0;
	}



	/**
	 * Reverses the low len bits, so 3 with len 5 (00011) gives 24 (11000). Deflate writes codes
	 * least significant bit first.
	 */
	private int bi_reverse(int code,int len) {
		int res = 0;
		code <<= 1;
		while (len-- > 0) {
			code >>>= 1;
			res = res << 1 | code & 1;
		}
		return res;
	}


	// Generate the codes for a given tree and bit counts (which need not be optimal).
	private void gen_codes(int[] bl_count)
	{
		int[] next_code = new int[max_length + 1];		// next code value for each int bit length
		int code = 0;                   // running code value
		int bits;                       // bit index
		int n;                			// code index

		// The distribution counts are first used to
		// generate the code values without bit reversal.
		for (bits = 1; bits <= max_length; bits++)
			next_code[bits] = code = (code + bl_count[bits - 1]) << 1;

		for (n = 0; n <= max_code; n++) {
			int len = this.len[n];
			if (len == 0)
				continue;
			// Now reverse the bits
			this.code[n] = bi_reverse(next_code[len]++, len);
		}
	}


	// Compute the optimal bit lengths for a tree and update the
	// total bit length for the current block.
	//
	private void gen_bitlen(int[] bl_count)
	{
		int base;
		int h;	
		int n;	
		int bits;					
		int xbits;					
		int f;						
		int overflow = 0;	
		h = heap.length;

		for (bits = 0; bits <= max_length; bits++) bl_count[bits] = 0;
		// The root sits at heap[heap_max] and gets length 0. Parents come before their children,
		// so len[dad[base]] is already set when it is read.
		len[heap[heap_max]] = 0;

		for (n=heap_max+1; n < heap.length; n++) {
			base = heap[n];
			bits = len[dad[base]] + 1;
			if (bits > max_length) {  // as the tree is not optimal, this case can happen.
				bits = max_length;
				overflow++;
			}
			len[base] = bits;

			// We overwrite tree[n].dl which is no longer needed.
			if (base > max_code) continue; // not a leaf node

			bl_count[bits]++;
			xbits = 0;
			if (base >= extra_base) xbits = extra_bits[base-extra_base];
			f = freq[base];
			opt_len += f * (bits + xbits);
			if (static_tree != null)
				static_tree.opt_len += f * (static_tree.len[base] + xbits);
		}
		if (overflow == 0) return;

		// Find the first bit length which could increase:
		do {
			// Each pass moves one leaf from the deepest length that is not max_length down a
			// level. This makes room for two max_length leaves and clears one overflow pair.
			base = max_length-1;
			while(bl_count[base]==0) base--;
			bl_count[base]--;				// move one leaf down the tree
			bl_count[base+1]+=2;			// move one overflow item as its brother
			bl_count[max_length]--;
			// The brother of the overflow item also moves one step up,
			// but this does not affect bl_count[max_length]
			overflow -= 2;
		} while (overflow > 0);

		// Lengths are handed out again from longest to shortest. The walk goes from the end of the
		// heap, where the least frequent nodes sit, so they get the longest codes.
		for (bits = max_length; bits != 0; bits--) {
			n = bl_count[bits];
			while(n != 0) {
				base = heap[--h];
				if (base > max_code) continue;
				if(len[base] != bits) {
					opt_len += (bits-len[base])* freq[base];
					len[base] = bits;
				}
				n--;
			}
		}
	}



	private int pqremove()
	{
		int result = heap[1];
		heap[1] = heap[heap_len--];
		pqdownheap(1);
		return result;
	}

	private boolean smaller(int p1, int p2)
	{
		// Equal frequencies prefer the shallower subtree, which keeps the tree from growing deeper
		// than needed.
		return freq[p1] < freq[p2] || freq[p1] == freq[p2] && depth[p1] <= depth[p2];
	}


	// Restore the heap property by moving the element at index k down the heap.
	//
	private void pqdownheap(int k)
	{
		int v = heap[k];
		int j = k << 1;
		while (j <= heap_len) {
			if (j < heap_len && smaller(heap[j+1], heap[j]))
				j++;
			if (smaller(v, heap[j]))
				break;
			heap[k] = heap[j];
			k = j;
			j <<= 1;	/* do this after compare, so that <= works */
		}
		heap[k] = (short)v;
	}


	// Construct one Huffman tree and assigns the code bit strings and lengths.
	// Update the total bit length for the current block.
	//
	void build_tree()
	{
		int n;          // iterate over heap elements
		int m;          // iterate over heap leaf elements
		int elems = this.elems; // number of elements

		int xnew;       // new node being created

		/* Construct the initial heap, with least frequent element in
		* heap[1]. The sons of heap[n] are heap[2*n] and heap[2*n+1].
		* heap[0] is not used.
		*/
		heap_len = 0;
		// Internal nodes are numbered from elems upward, so table_size must cover them as well as
		// the leaves. heap[0] is unused.
		heap_max = 2 * elems + 1;
		heap = new short[heap_max];
		depth = new short[heap_max];
		max_code = -1;

		for (n = 0; n < elems; n++) {
			if (freq[n] != 0) {
				max_code = n;
				heap[++heap_len] = (short)max_code;
				depth [n] = 0;
			} else
				len[n] = 0;
		}

		// The tree needs at least two codes, so add dummy ones if needed.
		while (heap_len < 2) {
			// A tree needs at least two codes. Dummy leaves get frequency 1, and opt_len and the
			// static estimate are reduced to offset them.
			xnew = max_code < 2 ? ++max_code : 0;
			heap[++heap_len] = (short)xnew;
			freq[xnew] = 1;
			depth[xnew] = 0;
			opt_len--;
			if(static_tree != null)
				static_tree.opt_len -= static_tree.len[xnew];
		}

		// The elements heap[heap_len/2+1 .. heap_len] are leaves of the tree,
		for (n = heap_len / 2; n >= 1; n--)
			pqdownheap(n);

		// Construct the Huffman tree by repeatedly combining the two least frequent heap nodes
		xnew = elems;
		do {
			n = pqremove();
			m = heap[1];					// copy smallest node to sons slot of new node
			heap[--heap_max] = (short)n;	// Constructs a binary tree by putting the two nodes at the end of the array
			heap[--heap_max] = (short)m;

			// Create a new node father of the two minimum nodes
			freq[xnew] = freq[n] + freq[m];
			depth[xnew] = (short)(Math.max(depth[n],depth[m])+1);

			dad[m] = dad[n] = xnew;

			// and insert the new node in the heap!
			heap[1] = (short)xnew++;
			pqdownheap(1);
		} while (heap_len >= 2);

		// The root ends at heap[heap_max], which is where gen_bitlen starts.
		heap[--heap_max] = heap[1];

		// At this point, the fields freq and dad are set.  We can now generate the bit lengths.
		// Record the encoding length for this Huffman tree

		int []bl_count = new int[max_length+1];				// number of codes at each int bit length for an optimal tree

		gen_bitlen(bl_count);

		gen_codes(bl_count);

		// heap and depth are needed only during the build.
		heap = null;
		depth = null;
	}



}
