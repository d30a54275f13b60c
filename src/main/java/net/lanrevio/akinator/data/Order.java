package net.lanrevio.akinator.data;

/**
 * One row of the Details screen: a question, the player's answer and the character's usual answer.
 */
public class Order {
	private String question;
	private String answer;
	private String commonAnswer;

	public Order(String question, String answer, String commonAnswer) {
		this.question = question;
		this.answer = answer;
		this.commonAnswer = commonAnswer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public String getCommonAnswer() {
		return commonAnswer;
	}
}
