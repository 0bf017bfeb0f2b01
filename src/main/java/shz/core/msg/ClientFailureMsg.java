package shz.core.msg;

/**
 * 客户端失败信息
 */
public interface ClientFailureMsg extends FailureMsg {
}
