/*
 * Checks that the example's schema-evolving write path lets each record set only the columns of
 * its own schema, leaving other columns of an existing row as they were.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.ververica.connectors.hologres.example.HologresExample;

import java.util.Arrays;

import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.PostgresTables.create;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.execute;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.param;
import static org.junit.Assert.assertEquals;

/**
 * The schema-evolving writer job, as the example writes SinkRecords.
 */
public class HologresEvolutionRpcWriterTest {

	@Test
	public void writesRecordsOfEachSchemaWithTheirOwnColumns() throws Exception {
		create("write_job");
		execute("INSERT INTO write_job (id, name, price) VALUES (1, 'old', 9.99)");
		// The first record lists only id and name, so its upsert of row 1 keeps the existing price
		// 9.99; the third uses a wider column list and sets all five columns.
		HologresExample.write(param("write_job"), new String[] {
				"1:id,name:1,one", "1:id,name:2,two", "2:id,name,price,ts,day:3,three,3.50,2024-05-06T07:08:09,2024-05-06"});
		// Null ts and day are turned into the text null in SQL so every row compares as five
		// values.
		assertEquals(Arrays.asList("1,one,9.99,null,null", "2,two,null,null,null", "3,three,3.50,2024-05-06 07:08:09,2024-05-06"),
				execute("SELECT id, name, price, coalesce(ts::text, 'null'), coalesce(day::text, 'null') FROM write_job ORDER BY id"));
	}
}
