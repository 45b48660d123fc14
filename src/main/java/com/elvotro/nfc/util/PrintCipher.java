/*
 * Encrypts and decrypts 48-bit blocks held in the low bits of a long, over 48 rounds, using a
 * 48-bit key and a 32-bit key. num2bits unpacks each value into a bit array, least significant bit
 * first, and bits2num packs the result back. An encryption round XORs in the 48-bit key, moves the
 * bits to new positions, XORs a 6-bit round counter into the first six bits, and replaces each
 * 3-bit group through a table row picked by two bits of the 32-bit key. decrypt runs these steps
 * in reverse order, using rev_sbox and a counter stepped the other way.
 */
package com.elvotro.nfc.util;

import java.util.LinkedList;

public class PrintCipher {

	/**
	 * Four rows of eight entries each: a 2-bit key value (0..3) picks the row, and a 3-bit state
	 * value (0..7) picks the column.
	 */
	static byte[][] _sbox = new byte[][] {
		{ 0, 1, 3, 6, 7, 4, 5, 2 },
	    { 0, 1, 7, 4, 3, 6, 5, 2 },
	    { 0, 3, 1, 6, 7, 5, 4, 2 },
	    { 0, 7, 3, 5, 1, 4, 6, 2 } 
	};
	
	/**
	 * Indexed the same way as _sbox, but only decrypt reads it.
	 */
	static byte[][] rev_sbox = new byte[][] {
		{ 0, 1, 7, 2, 5, 6, 3, 4 },
	    { 0, 1, 7, 4, 3, 6, 5, 2 },
	    { 0, 2, 7, 1, 6, 5, 3, 4 },
	    { 0, 4, 7, 2, 5, 3, 6, 1 }
	};
	
	/**
	 * Bit i of number goes to bits[i], and bits above num_bits are dropped, so num2bits(6, 3)
	 * gives {0, 1, 1}.
	 */
	public static byte[] num2bits(long number, int num_bits)
	{ byte[] bits = new byte[num_bits];
	    for (int i = 0; i < num_bits; i++){
	    	bits[i] = (byte)(number & 1);
	        number >>= 1; }
	    
	    return bits;
	}
	
	public static long bits2num(byte[] bits)
	{ long number = 0;
	    for (int i = 0; i < bits.length; i++) {
	    	// Expects each element to be 0 or 1, so {0, 1, 1} packs back to 6.
	    	number += (long) bits[i] << i; }
	    return number;
	}
	
	public static LinkedList<Integer> _update_round_counter( LinkedList<Integer> round_counter)
	{ int t = round_counter.get(round_counter.size()-1)^1^round_counter.get(round_counter.size()-2);
		round_counter.removeLast();
		round_counter.addFirst(t);
		return round_counter;
	}
	
	public static LinkedList<Integer> _update_rev_round_counter(LinkedList<Integer> rev_round_counter)
	{ int t = rev_round_counter.get(0)^1^rev_round_counter.get(rev_round_counter.size()-1);
	    rev_round_counter.removeFirst();
	    rev_round_counter.addLast(t);
	    return rev_round_counter;
	}
	
	public static long encrypt(long state, long long_key,long short_key)
	{
	    int i, j;
	    LinkedList<Integer> round_counter = new LinkedList<Integer>();
	    round_counter.add(0, 0);
	    round_counter.add(1, 0);
	    round_counter.add(2,  0);
	    round_counter.add(3, 0);
	    round_counter.add(4, 0);
	    round_counter.add(5,  0);
	    // initialize the state by turning the integer into a one dimensional bit array
	    byte[] array_state = num2bits(state, 48);
	    byte[] array_long_key = num2bits(long_key, 48);
	    byte[] array_short_key = num2bits(short_key, 32);
	    byte[] rotate_state = new byte[48];
	    for (i = 0; i < 48; i++)
	    {
	        // add the long key
	        for (j = 0; j < 48; j++) {
	        	array_state[j] ^= array_long_key[j]; }
	        // bit permutation
	        for (j = 0; j < 47; j++) {
	        	// Because 3 and 47 share no factor, j*3 % 47 reaches each position 0..46 exactly
	        	// once; for example, bit 16 moves to position 1, and bit 47 stays where it is.
	        	rotate_state[((j * 3) % 47)] = array_state[j]; }
	        rotate_state[47] = array_state[47];
	        round_counter = _update_round_counter(round_counter);
	        // add round_counter to the state
	        for (j = 0; j < round_counter.size(); j++) {
	        	// Only the first six bits take the counter.
	        	rotate_state[j] ^= round_counter.get(j); }
	        // Sbox layer keyed by the short key
	        for (j = 0; j < 16; j++)
	        {
	            byte[] row = new byte[3];
	            byte[] key_row = new byte[2];
	            for (int r = 0; r < 3; r++){
	            	// Reads from rotate_state but writes to array_state, so the substituted bits
	            	// become the input to the next round.
	            	row[r] = rotate_state[(j * 3) + r]; }
	            for (int r = 0; r < 2; r++) {
	            	// Group j uses key bits 2j and 2j+1, so the 16 groups together use all 32
	            	// short-key bits.
	            	key_row[r] = array_short_key[(j * 2) + r]; }
	            
	            int row_value = (int)bits2num(row);
	            int key_value = (int)bits2num(key_row);
	            int sbox_value = _sbox[key_value][row_value];
	            row = num2bits(sbox_value, 3);
	            for (int r = 0; r < 3; r++){
	            	array_state[(j * 3) + r] = row[r]; }
	        }       
	    }
	    state = bits2num(array_state);
	    return state;
	}
	
	public static long decrypt(long state, long long_key, long short_key){
		    byte[] reverse_state = new byte[48];
		    byte[] array_state = num2bits(state, 48);
		    byte[] array_long_key = num2bits(long_key, 48);
		    byte[] array_short_key = num2bits(short_key, 32);
		    byte[] row = new byte[3];
		    byte[] key_row = new byte[2];
		    LinkedList<Integer> rev_round_counter = new LinkedList<Integer>();
		    rev_round_counter.add(0, 1);		 
		    rev_round_counter.add(1, 0);
		    rev_round_counter.add(2, 0);
		    rev_round_counter.add(3,  1);
		    rev_round_counter.add(4, 0);
		    rev_round_counter.add(5,  0);
		    for (int i = 0; i < 48; i++) {
		        // inverse Sbox layer keyed by the short key
		        for (int j = 0; j < 16; j++)
		        {
		            for (int y = 0; y < 3; y++){
		            	row[y] = array_state[(j * 3) + y]; }
		            for (int y = 0; y < 2; y++){
		            	key_row[y] = array_short_key[(j * 2) + y]; }
		            int row_value = (int)bits2num(row);
		            int key_value = (int)bits2num(key_row);
		            byte sbox_value = rev_sbox[key_value][row_value];
		            row = num2bits(sbox_value, 3);
		            for (int j1 = 0; j1 < 3; j1++){
		            	array_state[(j * 3) + j1] = row[j1]; }
		        }
		        // Stepped after the inverse substitution, which mirrors the order in encrypt.
		        rev_round_counter = _update_rev_round_counter(rev_round_counter);
		        // add rev_round_counter to the state
		        for (int x = 0; x < rev_round_counter.size(); x++) {
		        	array_state[x] ^= rev_round_counter.get(x); }
		        
		        // inverse bit permutation
		        for (int a = 0; a < 48; a++) {
		            // Undoes j*3 % 47: positions 16..31 had moved to 3a-47 and positions 32..47 to
		            // 3a-94; for example, bit 16 is read back from position 1.
		            if (a < 16) {
		            	reverse_state[a] = array_state[(a * 3)]; }
		            else if ((a > 15) && (a < 32)) {
		            	reverse_state[a] = array_state[((a - 16) * 3) + 1]; }
		            else if (a >= 32) {
		            	reverse_state[a] = array_state[((a - 32) * 3) + 2]; }
		        }
		        // Needs the separate reverse_state buffer, because permuting in place would
		        // overwrite bits that have not yet been moved.
		        for (int a = 0; a < 48; a++) {
		            array_state[a] = reverse_state[a]; }
		        
		        // add the long key
		        for (int b = 0; b < 48; b++) {
		        	array_state[b] ^= array_long_key[b]; }
		    }
		    state = bits2num(array_state);
		    return state;
	}
	
	public static void main(String[] argv) {
		System.out.println("中文");
		String str = "4C847555C35B";
		long number = Long.parseLong(str, 16);		
		System.out.println(number);
		// Runs decrypt and encrypt on fixed inputs and prints the results; nothing compares them.
		long d = decrypt(Long.parseLong("000000000000", 16), 281474976710655L, 4294967295L);
		System.out.println(d);
		long c = encrypt(Long.parseLong("137904240391284"),281474976710655L, 4294967295L);
		System.out.println(c);	
	}

}
