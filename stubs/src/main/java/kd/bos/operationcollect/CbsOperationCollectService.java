/*
 * Stand-in for the platform's SPI kd.bos.operationcollect.CbsOperationCollectService, which the
 * host calls to gather usage records.
 */
package kd.bos.operationcollect;

import java.util.List;

public interface CbsOperationCollectService {

    List<CollectInfo> collect();
}
